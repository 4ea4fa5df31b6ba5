/*
 * Holds an immutable pair of a failure count and a paused flag, with value-based equality, so two
 * snapshots with equal fields compare equal and hash alike.
 */
package app.clipboard;

public final class ClipboardPollHealth {
    public final int consecutiveFailures;
    public final boolean paused;

    /**
     * No range is enforced: any int, including a negative one, is stored as given.
     */
    public ClipboardPollHealth(int consecutiveFailures, boolean paused) {
        this.consecutiveFailures = consecutiveFailures;
        this.paused = paused;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ClipboardPollHealth)) {
            return false;
        }
        ClipboardPollHealth clipboardPollHealth = (ClipboardPollHealth) other;
        if (this.consecutiveFailures != clipboardPollHealth.consecutiveFailures) {
            return false;
        }
        return this.paused == clipboardPollHealth.paused;
    }

    @Override
    public final int hashCode() {
        // Combines 31 times the count's hash with the flag's hash; for (3, false) that is 3 * 31 +
        // 1237 = 1330.
        int hashCode = Integer.hashCode(this.consecutiveFailures) * 31;
        return Boolean.hashCode(this.paused) + hashCode;
    }

    @Override
    public final String toString() {
        return "ClipboardPollHealth(consecutiveFailures=" + this.consecutiveFailures + ", paused=" + this.paused + ")";
    }
}
