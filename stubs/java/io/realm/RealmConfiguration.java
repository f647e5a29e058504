/* In-memory stand-in for Realm (io.realm), written for this project: which store to open, and its schema version. */
package io.realm;

/**
 * Real Realm rejects a negative schema version and a null migration in this builder, while this
 * stub stores either.
 */
public class RealmConfiguration {
    final String name = new java.io.File(Realm.filesDir, "default.realm").getPath();
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    public static class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder() {
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
