/* In-memory stand-in for Realm (io.realm), written for this project: attributes of a schema field. */
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
