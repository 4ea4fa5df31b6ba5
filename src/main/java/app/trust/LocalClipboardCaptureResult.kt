/*
 * Pairs a ClipboardSnapshot with the richWasDiscarded flag, with equality delegated to
 * ClipboardSnapshot.equals, which compares label, rich text and byte contents, so two results
 * wrapping distinct but equal snapshots are equal.
 */
package app.trust

public class LocalClipboardCaptureResult(
    public val bundle: ClipboardSnapshot,
    public val richWasDiscarded: Boolean,
) {
    public operator override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalClipboardCaptureResult) return false

        if (bundle != other.bundle) return false
        if (richWasDiscarded != other.richWasDiscarded) return false

        return true
    }

    public override fun hashCode(): Int {
        // Builds on the snapshot's content-based hash, then mixes in the flag with multiplier 31.
        var result: Int = bundle.hashCode()
        result = result * 31 + richWasDiscarded.hashCode()
        return result
    }

    public override fun toString(): String =
        "LocalClipboardCaptureResult(bundle=${bundle}, richWasDiscarded=${richWasDiscarded})"
}
