/*
 * Lists the sort orders that a Sortable can report and apply.
 */
package app.update;

public enum SortType {
    None,
    Title,
    Speaker,
    Newest,
    MostDownload,
    Popularity
}
