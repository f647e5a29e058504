/*
 * In-memory stand-in for Realm (io.realm), written for this project: the rows of one Realm file, kept
 * for the life of the process. Fields are read and written by reflection; one global lock serialises
 * write transactions, and a snapshot taken at beginTransaction lets cancelTransaction undo them.
 */
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;

final class RealmStore {
    static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private Map<Class<?>, List<RealmObject>> savedTables;
    private final Map<Object, Object[]> savedValues = new IdentityHashMap<>();
    private final Map<List<Object>, Object[]> savedLists = new IdentityHashMap<>();
    final Map<String, RealmObjectSchema> schema = new HashMap<>();
    private long version;

    /** Opens the store of a configuration; a stored version older than the configured one is migrated. */
    static synchronized RealmStore open(RealmConfiguration config) {
        RealmStore store = STORES.get(config.name);
        if (store == null) {
            store = new RealmStore();
            store.version = config.schemaVersion;
            STORES.put(config.name, store);
        } else if (store.version > config.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + config.schemaVersion
                    + " is less than last set version " + store.version + ".");
        } else if (store.version < config.schemaVersion) {
            if (config.migration != null) {
                WRITE_LOCK.lock();
                try {
                    config.migration.migrate(new DynamicRealm(store), store.version, config.schemaVersion);
                } finally {
                    WRITE_LOCK.unlock();
                }
            }
            store.version = config.schemaVersion;
        }
        return store;
    }

    static void checkWrite() {
        if (!WRITE_LOCK.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    /** Persisted fields of a model class: its own and its superclasses' up to RealmObject, not static or transient. */
    static List<Field> fields(Class<?> cls) {
        return FIELDS.computeIfAbsent(cls, c -> {
            List<Field> list = new ArrayList<>();
            for (; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            return list;
        });
    }

    static Field field(Class<?> cls, String name) {
        for (Field f : fields(cls)) if (f.getName().equals(name)) return f;
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + cls.getSimpleName() + "'.");
    }

    static Field primaryKey(Class<?> cls) {
        for (Field f : fields(cls)) if (f.isAnnotationPresent(PrimaryKey.class)) return f;
        return null;
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Field f, Object o, Object value) {
        try {
            f.set(o, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Value of a field or of a dotted link path such as "speakerRO.id"; null when a link on the way is null. */
    static Object value(Object o, String path) {
        for (String name : path.split("\\.")) {
            if (o == null) return null;
            o = read(field(o.getClass(), name), o);
        }
        return o;
    }

    synchronized List<RealmObject> rows(Class<?> cls) {
        List<RealmObject> table = tables.get(cls);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    synchronized List<RealmObject> rows(String className) {
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            if (e.getKey().getSimpleName().equals(className)) return new ArrayList<>(e.getValue());
        }
        return new ArrayList<>();
    }

    synchronized RealmObject find(Class<?> cls, Object key) {
        Field pk = primaryKey(cls);
        for (RealmObject o : tables.getOrDefault(cls, List.of())) if (same(read(pk, o), key)) return o;
        return null;
    }

    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return a == null ? b == null : a.equals(b);
    }

    /** Stores an object that has no row yet; its null list fields become empty lists. */
    @SuppressWarnings("unchecked")
    synchronized void add(RealmObject o) {
        for (Field f : fields(o.getClass())) {
            if (f.getType() == RealmList.class && read(f, o) == null) write(f, o, new RealmList<>());
        }
        tables.computeIfAbsent(o.getClass(), c -> new ArrayList<>()).add(o);
        o.realmStore = this;
    }

    /**
     * copyToRealm / copyToRealmOrUpdate: an object with a stored row of the same primary key has its
     * values copied into that row, otherwise the object itself becomes the row; linked objects and
     * list elements are handled the same way. Returns the stored row.
     */
    synchronized RealmObject upsert(RealmObject o, boolean update, Map<Object, RealmObject> done) {
        if (o.realmStore == this) return o;
        RealmObject row = done.get(o);
        if (row != null) return row;
        Field pk = primaryKey(o.getClass());
        row = pk == null ? null : find(o.getClass(), read(pk, o));
        if (row != null && !update) {
            throw new IllegalArgumentException("Primary key value already exists: " + read(pk, o));
        }
        if (row == null) {
            row = o;
            add(o);
        }
        done.put(o, row);
        copyFields(o, row, update, done);
        return row;
    }

    /** Copies src's values into row, replacing linked objects and list elements by their stored rows. */
    @SuppressWarnings("unchecked")
    private void copyFields(RealmObject src, RealmObject row, boolean update, Map<Object, RealmObject> done) {
        for (Field f : fields(src.getClass())) {
            Object v = read(f, src);
            if (v instanceof RealmObject) {
                v = upsert((RealmObject) v, update, done);
            } else if (f.getType() == RealmList.class) {
                List<Object> mapped = new ArrayList<>();
                if (v != null) {
                    for (Object e : (List<Object>) v) mapped.add(e instanceof RealmObject ? upsert((RealmObject) e, update, done) : e);
                }
                RealmList<Object> list = (RealmList<Object>) read(f, row);
                if (list == null) list = new RealmList<>();
                if (!list.equals(mapped)) {
                    list.clear();
                    list.addAll(mapped);
                }
                v = list;
            }
            if (src != row || read(f, row) != v) write(f, row, v);
        }
    }

    /** At commit: objects that setters linked or added to stored rows become rows too (as Realm's setters do). */
    synchronized void adoptLinked() {
        Map<Object, RealmObject> done = new IdentityHashMap<>();
        for (List<RealmObject> table : new ArrayList<>(tables.values())) {
            for (RealmObject o : new ArrayList<>(table)) copyFields(o, o, true, done);
        }
    }

    /** Removes the rows, and every link or list entry in the store that pointed at them. */
    @SuppressWarnings("unchecked")
    synchronized void delete(Collection<? extends RealmObject> objects) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmObject o : objects) {
            if (o.realmStore != this) continue;
            gone.add(o);
            tables.get(o.getClass()).removeIf(r -> r == o);
            o.realmStore = null;
        }
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject o : table) {
                for (Field f : fields(o.getClass())) {
                    Object v = read(f, o);
                    if (v instanceof RealmObject && gone.contains(v)) write(f, o, null);
                    else if (v instanceof RealmList) ((List<Object>) v).removeIf(gone::contains);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void snapshot() {
        savedTables = new LinkedHashMap<>();
        savedValues.clear();
        savedLists.clear();
        for (Map.Entry<Class<?>, List<RealmObject>> e : tables.entrySet()) {
            savedTables.put(e.getKey(), new ArrayList<>(e.getValue()));
            for (RealmObject o : e.getValue()) {
                List<Field> fs = fields(o.getClass());
                Object[] values = new Object[fs.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = read(fs.get(i), o);
                    if (values[i] instanceof List) savedLists.put((List<Object>) values[i], ((List<Object>) values[i]).toArray());
                }
                savedValues.put(o, values);
            }
        }
    }

    synchronized void restore() {
        for (List<RealmObject> table : tables.values()) for (RealmObject o : table) o.realmStore = null;
        tables = savedTables;
        for (Map.Entry<Object, Object[]> e : savedValues.entrySet()) {
            List<Field> fs = fields(e.getKey().getClass());
            for (int i = 0; i < fs.size(); i++) write(fs.get(i), e.getKey(), e.getValue()[i]);
            ((RealmObject) e.getKey()).realmStore = this;
        }
        for (Map.Entry<List<Object>, Object[]> e : savedLists.entrySet()) {
            e.getKey().clear();
            Collections.addAll(e.getKey(), e.getValue());
        }
        dropSnapshot();
    }

    synchronized void dropSnapshot() {
        savedTables = null;
        savedValues.clear();
        savedLists.clear();
    }
}
