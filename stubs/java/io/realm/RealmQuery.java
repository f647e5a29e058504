/*
 * In-memory stand-in for Realm (io.realm), written for this project: conditions on field values (by
 * reflection; dotted names follow links), all joined by AND, with not() and groups; then sorted.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final RealmStore store;
    private final Function<RealmStore, List<RealmObject>> source;
    private final Function<RealmObject, E> wrap;
    private final Deque<List<Predicate<Object>>> groups = new ArrayDeque<>();
    private final Deque<Boolean> groupNegated = new ArrayDeque<>();
    private boolean negateNext;
    private Comparator<Object> order;

    RealmQuery(RealmStore store, Function<RealmStore, List<RealmObject>> source, Function<RealmObject, E> wrap) {
        this.store = store;
        this.source = source;
        this.wrap = wrap;
        groups.push(new ArrayList<>());
    }

    /**
     * Conditions are only evaluated in run(), so a misspelled field throws only when a row is
     * tested (never on an empty table), whereas Realm rejects it when the condition is added.
     */
    private RealmQuery<E> add(Predicate<Object> condition) {
        groups.peek().add(negateNext ? condition.negate() : condition);
        negateNext = false;
        return this;
    }

    private RealmQuery<E> compare(String field, long value, Predicate<Long> test) {
        return add(o -> {
            Object v = RealmStore.value(o, field);
            return v != null && test.test(((Number) v).longValue() - value);
        });
    }

    /** For the String, Integer, Boolean and Date values that the app compares. */
    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return add(o -> RealmStore.same(RealmStore.value(o, fieldName), value));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        if (values == null || values.length == 0) throw new IllegalArgumentException("Non-empty 'values' must be provided.");
        return add(o -> {
            Object v = RealmStore.value(o, fieldName);
            for (Integer value : values) if (RealmStore.same(v, value)) return true;
            return false;
        });
    }

    public RealmQuery<E> between(String fieldName, int from, int to) {
        compare(fieldName, from, d -> d >= 0);
        return compare(fieldName, to, d -> d <= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return compare(fieldName, value, d -> d < 0);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return compare(fieldName, value, d -> d >= 0);
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(o -> RealmStore.value(o, fieldName) == null);
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groupNegated.push(negateNext);
        negateNext = false;
        groups.push(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        List<Predicate<Object>> group = groups.pop();
        negateNext = groupNegated.pop();
        return add(o -> group.stream().allMatch(p -> p.test(o)));
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        order = null;
        for (int i = 0; i < fieldNames.length; i++) {
            String field = fieldNames[i];
            Comparator<Object> c = Comparator.comparing(o -> (Comparable) RealmStore.value(o, field),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (sortOrders[i] == Sort.DESCENDING) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        return this;
    }

    private List<E> run() {
        List<RealmObject> rows = new ArrayList<>();
        synchronized (store) {
            for (RealmObject o : source.apply(store)) {
                if (groups.peekLast().stream().allMatch(p -> p.test(o))) rows.add(o);
            }
            if (order != null) rows.sort(order);
        }
        List<E> found = new ArrayList<>();
        for (RealmObject o : rows) found.add(wrap.apply(o));
        return found;
    }

    /**
     * Gives a fixed copy of the matching rows, while Realm's results are live and follow later
     * writes.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(store, run());
    }

    public E findFirst() {
        List<E> found = run();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return run().size();
    }
}
