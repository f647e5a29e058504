/*
 * In-memory stand-in for Realm (io.realm), written for this project: the stored schema, which here
 * only records class and field names (the rows themselves are the app's model objects).
 */
package io.realm;

public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    /** Every model class of the app belongs to the schema, so a class is looked up or recorded on first use. */
    public RealmObjectSchema get(String className) {
        synchronized (store) {
            return store.schema.computeIfAbsent(className, RealmObjectSchema::new);
        }
    }

    public RealmObjectSchema create(String className) {
        synchronized (store) {
            if (store.schema.containsKey(className)) {
                throw new IllegalArgumentException("Class already exists: " + className);
            }
            RealmObjectSchema objectSchema = new RealmObjectSchema(className);
            store.schema.put(className, objectSchema);
            return objectSchema;
        }
    }
}
