package publish

import app.auth.ScopeEntry
import com.pritabex.app.data.repository.KeyResult

/** Holds a new clipboard publish back until an earlier unconfirmed one is settled. */
object PublishGuard {
    private const val ATTEMPTS = 3
    private const val WAIT_MS = 1_000L

    /**
     * True when nothing else is pending (or the pending item is [targetId] itself). Otherwise the
     * pending item is resent and, while it stays stored, waited for; false if it is still there
     * after [ATTEMPTS] rounds or the session changed.
     */
    suspend fun awaitPrevious(
        targetId: String,
        pending: () -> ScopeEntry?,
        isCurrent: () -> Boolean,
        retry: suspend (String) -> KeyResult,
        wait: suspend (Long) -> Boolean,
    ): Boolean {
        repeat(ATTEMPTS) {
            val current = pending() ?: return isCurrent()
            if (current.clientEventId == targetId) return isCurrent()
            if (!isCurrent()) return false
            retry(current.clientEventId)
            if (pending()?.clientEventId != current.clientEventId) return@repeat
            if (!wait(WAIT_MS)) return false
        }
        val last = pending()
        return isCurrent() && (last == null || last.clientEventId == targetId)
    }

    fun failureMessage(result: KeyResult): String =
        result.keyStatus?.message()
            ?: "Clipboard sending could not be confirmed. Check the connection, then retry. [${result.reason ?: "publish_unconfirmed"}]"
}
