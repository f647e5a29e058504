/* In-memory stand-in for Realm (io.realm), written for this project: the rows a query found, in order. */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds a fixed list of rows that later writes do not change, unlike Realm's live results.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmStore store;
    private final List<E> rows;

    RealmResults(RealmStore store, List<E> rows) {
        this.store = store;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        RealmStore.checkWrite();
        if (rows.isEmpty()) return false;
        List<RealmObject> objects = new ArrayList<>();
        for (E row : rows) objects.add((RealmObject) row);
        store.delete(objects);
        rows.clear();
        return true;
    }
}
