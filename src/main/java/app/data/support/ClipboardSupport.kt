package app.data.support

import app.transfer.AvailabilityState
import app.transfer.UnavailableState

object ClipboardSupport {
    private val HEX32 = Regex("[0-9a-fA-F]{32}")

    /**
     * The event id a rich publish goes under: a 32-digit hex id written as a dashed UUID (other
     * ids unchanged), followed by the rich marker "~tb-rich-v1" that receivers and the plain-text
     * retry look for. An id that already carries the marker is returned as is.
     */
    fun uuidFromHex(id: String): String {
        if (id.endsWith(RICH_MARKER)) return id
        val base = if (HEX32.matches(id)) {
            listOf(0..7, 8..11, 12..15, 16..19, 20..31).joinToString("-") { id.substring(it).lowercase() }
        } else {
            id
        }
        return base + RICH_MARKER
    }

    private const val RICH_MARKER = "~tb-rich-v1"

    /** An unavailable push token; the cause is the exception's message, else the failure type. */
    fun fcmTokenSource(exception: Throwable?, failureType: String): AvailabilityState =
        UnavailableState(exception?.message ?: failureType)
}
