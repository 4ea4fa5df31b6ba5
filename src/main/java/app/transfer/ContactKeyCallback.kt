/*
 * Callbacks for a two-stage query tied to a QuerySession generation, where a result is dropped
 * unless its generation still matches the session's current one. QueryResultCallback either
 * forwards its boolean straight to the session or, when queryFirst is set, queues a QueryTask on
 * the session's background executor. That task's id list reaches QueryIdsCallback, which passes
 * the ids and the earlier boolean to onIdsLoaded.
 */
package app.transfer

import app.keys.deepCopy
import app.trust.ChangeKind
import app.trust.ClipboardStatus
import app.trust.ContactTrustMutationResult
import app.trust.ContactTrustRecord
import app.trust.SecureStoreFactory
import app.trust.TrustLevel
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import java.util.UUID

class QueryResultCallback(
    private val generation: Long,
    private val session: QuerySession,
    private val queryFirst: Boolean,
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        // Results from an outdated generation are ignored.
        if (generation != session.generation) return
        if (!queryFirst) {
            session.onResult(generation, result)
        } else {
            val executors = session.executors
            val complete = QueryIdsCallback(generation, session, result)
            val background = executors.background!!
            val callbackExecutor = executors.callbackExecutor
            val context = executors.context
            val store = SecureStoreFactory(context, 5)
            val wrapped = androidx.compose.foundation.contextmenu.c_2(complete, 10)
            background.execute(QueryTask(0, store, "query", callbackExecutor, wrapped))
        }
    }
}

class QueryIdsCallback(
    private val generation: Long,
    private val session: QuerySession,
    private val result: Boolean,
) : (List<UUID>) -> Unit {
    override fun invoke(ids: List<UUID>) {
        // Checked again because the session may have moved to a newer generation while the
        // background task ran.
        if (generation == session.generation) {
            session.onIdsLoaded(ids.iterator(), result, generation)
        }
    }
}
