/*
 * Holds a source label, optional rich text and a byte bundle, and hands the bytes out only as
 * copies until close zero-fills them. copyBundleBytes and close synchronize on the same instance,
 * so a read either finishes copying before the wipe or sees the cleared flag and throws
 * IllegalStateException.
 */
package app.trust

public class ClipboardSnapshot(
    public val sourceLabel: String,
    public val richText: String?,
    private val bundleBytes: ByteArray,
) : AutoCloseable {
    @Volatile
    private var cleared: Boolean = false

    public operator override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClipboardSnapshot) return false

        return sourceLabel == other.sourceLabel &&
            richText == other.richText &&
            bundleBytes.contentEquals(other.bundleBytes)
    }

    public fun hasRichText(): Boolean = richText != null

    @Synchronized
    public fun copyBundleBytes(): ByteArray {
        if (cleared) {
            error("Clipboard snapshot was cleared.")
        }
        // A fresh copy each call, so callers can't alter or keep the held bytes.
        return bundleBytes.copyOf()
    }

    public override fun hashCode(): Int {
        var result: Int = sourceLabel.hashCode()
        // A null richText hashes to 0 here.
        result = result * 31 + richText.hashCode()
        result = result * 31 + bundleBytes.contentHashCode()
        return result
    }

    // Wipes the held bytes and marks the snapshot as no longer readable
    @Synchronized
    public override fun close() {
        bundleBytes.fill(0)
        cleared = true
    }
}
