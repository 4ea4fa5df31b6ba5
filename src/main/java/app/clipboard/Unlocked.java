/*
 * Two distinct stateless instances. Because there is no equals override, INITIAL and EMPTY compare
 * unequal by identity.
 */
package app.clipboard;

public final class Unlocked implements ClipboardActions {
    public static final Unlocked INITIAL = new Unlocked();

    public static final Unlocked EMPTY = new Unlocked();
}
