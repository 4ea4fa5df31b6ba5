/*
 * Pairs a display label with a byte bundle and gives them value semantics: equality and hashing
 * use the array's contents, so two payloads built from separate arrays holding the same bytes and
 * label are equal and hash alike.
 */
package app.trust

public class ClipboardPayload(
    public val sourceDisplayLabel: String,
    private val canonicalBundle: ByteArray,
) {
    /**
     * Returns the held array itself rather than a copy, so writes through it change what equals
     * and hashCode see.
     */
    public fun getCanonicalBundle(): ByteArray = canonicalBundle

    public operator override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClipboardPayload) return false

        // Arrays are compared by content here, not by reference
        if (!canonicalBundle.contentEquals(other.canonicalBundle)) return false
        if (sourceDisplayLabel != other.sourceDisplayLabel) return false

        return true
    }

    public override fun hashCode(): Int {
        var result: Int = canonicalBundle.contentHashCode()
        result = result * 31 + sourceDisplayLabel.hashCode()
        return result
    }

    public override fun toString(): String =
        "ContactClipboardOpenedPayload(canonicalBundle=${canonicalBundle.contentToString()}, sourceDisplayLabel=$sourceDisplayLabel)"
}
