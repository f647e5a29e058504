/*
 * In-memory stand-in for Realm (io.realm), written for this project. Like Realm, one instance per
 * thread and configuration is shared and reference-counted by close(); a write transaction holds one
 * global lock from beginTransaction to commitTransaction or cancelTransaction.
 */
package io.realm;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm implements Closeable {
    private static volatile RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<RealmConfiguration, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async-transaction");
        t.setDaemon(true);
        return t;
    });

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private int references;
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    static volatile java.io.File filesDir;

    /** The store lives with the app's files, as Realm's default.realm does. */
    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return open(configuration);
    }

    private static Realm open(RealmConfiguration configuration) {
        Realm realm = OPEN.get().get(configuration);
        if (realm == null) {
            realm = new Realm(configuration);
            OPEN.get().put(configuration, realm);
        }
        realm.references++;
        return realm;
    }

    /**
     * Only the reference count is checked, never the thread, unlike Realm, which throws an
     * IllegalStateException when an instance is used from a thread other than the one that opened
     * it.
     */
    private void checkOpen() {
        if (references <= 0) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
    }

    private void checkWrite() {
        checkOpen();
        if (!inTransaction) throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    @Override
    public void close() {
        if (references <= 0) return;
        if (--references > 0) return;
        OPEN.get().remove(configuration);
        if (inTransaction) {
            Log.w("Realm", "Realm was closed in a write transaction, canceling it.");
            store.restore();
            endTransaction();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, s -> s.rows(clazz), clazz::cast);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        RealmStore.WRITE_LOCK.lock();
        inTransaction = true;
        store.snapshot();
    }

    public void commitTransaction() {
        checkWrite();
        store.adoptLinked();
        store.dropSnapshot();
        endTransaction();
    }

    public void cancelTransaction() {
        checkWrite();
        store.restore();
        endTransaction();
    }

    private void endTransaction() {
        inTransaction = false;
        RealmStore.WRITE_LOCK.unlock();
    }

    public boolean isInTransaction() {
        checkOpen();
        return inTransaction;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) cancelTransaction();
            throw e;
        }
    }

    /** Runs the transaction on a background thread with its own instance; the caller does not wait. */
    public void executeTransactionAsync(Transaction transaction) {
        checkOpen();
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        ASYNC.execute(() -> {
            try (Realm realm = open(configuration)) {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                Log.e("Realm", "Async transaction failed", e);
            }
        });
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkWrite();
        if (RealmStore.primaryKey(clazz) != null) {
            throw new IllegalStateException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        E object = newInstance(clazz);
        store.add(object);
        return object;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkWrite();
        java.lang.reflect.Field pk = RealmStore.primaryKey(clazz);
        if (pk == null) throw new IllegalStateException("'" + clazz.getSimpleName() + "' does not have a primary key defined.");
        if (store.find(clazz, primaryKeyValue) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        E object = newInstance(clazz);
        RealmStore.write(pk, object, primaryKeyValue);
        store.add(object);
        return object;
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        return copy(object, false);
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object != null && RealmStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return copy(object, true);
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E object, boolean update) {
        checkWrite();
        if (object == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        // The argument itself becomes the stored row when no row has its primary key, unlike
        // Realm, which leaves the argument unmanaged and returns a new managed copy.
        return (E) store.upsert(object, update, new IdentityHashMap<>());
    }
}
