/*
 * In-memory stand-in for Realm (io.realm), written for this project. A model object is managed while
 * it is itself a row of an in-memory store (there is no bytecode transform, so no proxy copies).
 */
package io.realm;

public abstract class RealmObject {
    transient RealmStore realmStore;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        RealmStore.checkWrite();
        realmStore.delete(java.util.Collections.singletonList(this));
    }
}
