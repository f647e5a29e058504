/*
 * Stores its chars in one StringBuilder; each add appends a char, and iteration boxes them back to
 * Character in the same order.
 */
package app.update;

import java.util.AbstractCollection;
import java.util.Iterator;

// A collection of chars kept in insertion order
public final class CharCollection extends AbstractCollection<Character> {

    private final StringBuilder chars = new StringBuilder();

    @Override
    public boolean add(Character c) {
        // A null element throws when it is unboxed.
        chars.append(c.charValue());
        return true;
    }

    @Override
    public Iterator<Character> iterator() {
        return chars.chars().mapToObj(c -> (char) c).iterator();
    }

    @Override
    public int size() {
        return chars.length();
    }
}
