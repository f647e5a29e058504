/* In-memory stand-in for Realm (io.realm), written for this project: a stored row read and written by field name. */
package io.realm;

public class DynamicRealmObject extends RealmObject {
    final RealmObject row;

    DynamicRealmObject(RealmObject row) {
        this.row = row;
    }

    public DynamicRealmObject getObject(String fieldName) {
        Object linked = RealmStore.value(row, fieldName);
        return linked == null ? null : new DynamicRealmObject((RealmObject) linked);
    }

    public int getInt(String fieldName) {
        return ((Number) RealmStore.value(row, fieldName)).intValue();
    }

    public void setInt(String fieldName, int value) {
        RealmStore.write(RealmStore.field(row.getClass(), fieldName), row, value);
    }
}
