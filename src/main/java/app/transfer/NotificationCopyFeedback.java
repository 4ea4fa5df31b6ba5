/*
 * Immutable value of three flags describing the outcome of a notification copy. Equality and
 * hashing use all three flags.
 */
package app.transfer;

public final class NotificationCopyFeedback {
    public final boolean clipboardWriteVerified, showPlainFallbackNotice, showAcknowledgementPending;
    public NotificationCopyFeedback(boolean clipboardWriteVerified, boolean showPlainFallbackNotice, boolean showAcknowledgementPending) { this.clipboardWriteVerified = clipboardWriteVerified; this.showPlainFallbackNotice = showPlainFallbackNotice; this.showAcknowledgementPending = showAcknowledgementPending; }
/**
 * The type-pattern instanceof makes null and other types unequal; the flags are then compared in
 * declaration order.
 */
@Override public boolean equals(Object other) { if (this == other) return true; if (!(other instanceof NotificationCopyFeedback o)) return false; if (clipboardWriteVerified != o.clipboardWriteVerified) return false; if (showPlainFallbackNotice != o.showPlainFallbackNotice) return false; return showAcknowledgementPending == o.showAcknowledgementPending; }
/**
 * Combines the flags with the usual multiplier of 31. Boolean.hashCode gives 1237 for false, so
 * all three false hashes to (1237*31+1237)*31+1237 = 1228341.
 */
@Override public int hashCode() { int r = java.lang.Boolean.hashCode(clipboardWriteVerified); r = 31 * r + java.lang.Boolean.hashCode(showPlainFallbackNotice); r = 31 * r + java.lang.Boolean.hashCode(showAcknowledgementPending); return r; }
@Override public String toString() { return "NotificationCopyFeedback(" + "clipboardWriteVerified=" + (clipboardWriteVerified) + ", " + "showPlainFallbackNotice=" + (showPlainFallbackNotice) + ", " + "showAcknowledgementPending=" + (showAcknowledgementPending) + ")"; }
}
