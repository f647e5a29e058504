/*
 * Declares a raw HashMap subtype that adds no members or behaviour of its own.
 */
package app.update;

import java.util.HashMap;

public final class HistoryMap extends HashMap {
}
