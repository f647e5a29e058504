/* In-memory stand-in for Realm (io.realm), written for this project: sort order of a query. */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
