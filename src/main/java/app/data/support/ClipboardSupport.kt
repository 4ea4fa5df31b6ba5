package app.data.support

import app.transfer.AvailabilityState
import app.transfer.UnavailableState
import java.util.UUID
import app.data.dao.ContactsDaoImpl
import com.pritabex.app.data.db.CachedContact
import com.pritabex.app.data.db.CachedContactFolder
import com.pritabex.app.data.db.CachedContactInvitation
import com.pritabex.app.data.db.ContactSnapshotMeta
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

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

    /** A UUID in its canonical lower-case form. */
    fun isUuid(value: String): Boolean =
        runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)

    /** A single path segment without control characters, at most 255 UTF-8 bytes. */
    fun isValidFileName(name: String): Boolean =
        name.isNotBlank() && name != "." && name != ".." && name.none { it == '/' || it == '\\' || it.isISOControl() } &&
            name.toByteArray(Charsets.UTF_8).size <= 255

    /** The last path segment of [rawName] made valid, or "shared_file" when nothing valid is left. */
    fun sanitizeFileName(rawName: String): String {
        var name = rawName.substringAfterLast('/').substringAfterLast('\\').filterNot(Char::isISOControl).trim()
        while (name.toByteArray(Charsets.UTF_8).size > 255) name = name.dropLast(1)
        return name.takeIf(::isValidFileName) ?: "shared_file"
    }

    /**
     * The contacts snapshot of [accountId] replaced inside the transaction ContactGrantLambda kind 0
     * runs, with the caller's continuation last: the result, or COROUTINE_SUSPENDED while it waits.
     */
    @JvmStatic
    fun replaceContactSnapshot(dao: ContactsDaoImpl, accountId: String, contacts: List<*>, invitations: List<*>, folders: List<*>, meta: ContactSnapshotMeta, continuation: Continuation<Any?>): Any? {
        @Suppress("UNCHECKED_CAST")
        return suspend {
            dao.replaceSnapshotBody(accountId, contacts as List<CachedContact>, invitations as List<CachedContactInvitation>, folders as List<CachedContactFolder>, meta)
        }.startCoroutineUninterceptedOrReturn(continuation)
    }
}
