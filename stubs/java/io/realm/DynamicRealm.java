/* In-memory stand-in for Realm (io.realm), written for this project: the store as seen by a migration. */
package io.realm;

public class DynamicRealm {
    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(store, s -> s.rows(className), DynamicRealmObject::new);
    }
}
