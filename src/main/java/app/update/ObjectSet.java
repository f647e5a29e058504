/*
 * Raw-typed HashSet subclass that adds no members of its own.
 */
package app.update;

import java.util.HashSet;

public final class ObjectSet extends HashSet {

}
