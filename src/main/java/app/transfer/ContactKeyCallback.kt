package app.transfer

import app.keys.deepCopy
import app.trust.ChangeKind
import app.trust.ClipboardStatus
import app.trust.ContactTrustMutationResult
import app.trust.ContactTrustRecord
import app.trust.SecureStoreFactory
import app.trust.TrustLevel
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

/**
 * When queryFirst is set, ids are loaded on the background executor before the result is reported.
 */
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
            // Throws if no background executor is set.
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
) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        // Checked again because the session may move to a newer generation during the background
        // load.
        if (generation == session.generation) {
            session.onIdsLoaded(ids.iterator(), result, generation)
        }
    }
}

class ContactKeyCallback(
    private val owner: ContactClipboardPublicKeySet,
    private val version: Long,
    private val forceUpdate: Boolean,
) : (ContactTrustRecord) -> ContactTrustMutationResult {
    override fun invoke(current: ContactTrustRecord): ContactTrustMutationResult {
        val candidate = owner
        current.validate()
        val scope = current.scope
        val trustLevel = current.level
        val status = current.status
        val currentKeySet = current.currentKeySet
        val candidateKeySet = current.candidateKeySet
        val revision = current.revision
        candidate.validate()
        // Throws IllegalArgumentException when the candidate is for another relay or participant.
        require(
            candidate.relayDomain == scope.relayDomain &&
                candidate.participantId == scope.remoteParticipantId,
        )
        val hash = candidate.hash()
        val expectedRevision = version + 1
        // Already applied: revision is version + 1, for example 4 and 5, with this key set
        // current. Only a forced update at Tofu reports Unchanged.
        if (revision == expectedRevision && status == ClipboardStatus.Current && currentKeySet.hash().contentEquals(hash)) {
            val explicitUnchanged = forceUpdate && trustLevel == TrustLevel.Tofu
            return ContactTrustMutationResult(
                if (explicitUnchanged) ChangeKind.Unchanged else ChangeKind.Stale,
                current,
            )
        }
        // Any other revision mismatch leaves the record as it is.
        if (revision != version) return ContactTrustMutationResult(ChangeKind.Stale, current)
        // Accepts only a forced update whose candidate matches the pending changed key set.
        if (
            status == ClipboardStatus.Changed &&
            candidateKeySet?.hash()?.contentEquals(hash) == true &&
            forceUpdate
        ) {
            // Copies the arrays so the new record shares none with current.
            val retired = current.retiredKeySetHashes.mapTo(mutableListOf()) { it.copyOf() }
            // The outgoing hash is added at most once.
            if (retired.isEmpty() || retired.none { it.contentEquals(currentKeySet.hash()) }) {
                retired += currentKeySet.hash()
            }
            val next = current.copy(
                currentKeySet = candidate.deepCopy(),
                candidateKeySet = null,
                retiredKeySetHashes = retired,
                level = TrustLevel.Tofu,
                status = ClipboardStatus.Current,
                revision = Math.addExact(revision, 1L),
            )
            next.validate()
            return ContactTrustMutationResult(ChangeKind.Accepted, next)
        }
        // Anything else is blocked, and the record is returned unchanged.
        return ContactTrustMutationResult(ChangeKind.Blocked, current)
    }
}
