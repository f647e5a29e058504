/* In-memory stand-in for Realm (io.realm), written for this project: moves a stored schema to a newer version. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
