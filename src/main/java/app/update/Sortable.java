/*
 * Lets a holder report its current SortType and re-sort by another one.
 */
package app.update;

public interface Sortable {
    SortType getSortType();

    void sortObject(SortType sortType);
}
