/*
 * Holds a single static int, state, that starts at zero.
 */
package app.update;

public final class AppPreferences {
    public static int state;
}
