/*
 * Value-style state carrying a count. Two Locked instances are equal exactly when their counts
 * match, and the hash is the count itself.
 */
package app.clipboard;

import app.util.ComposeNodeHelper;

public final class Locked implements ClipboardActions {
    public final int count;

    public Locked(int count) {
        this.count = count;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Locked)) return false;
        Locked other = (Locked) o;
        return count == other.count;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(count);
    }

    @Override
    public final String toString() {
        // The text is built by ComposeNodeHelper.format from the count and the two surrounding
        // string pieces.
        return ComposeNodeHelper.format(count, "Locked(count=", ")");
    }
}
