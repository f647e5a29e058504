/* In-memory stand-in for Realm (io.realm), written for this project: a list field of a model object. */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
