/*
 * Decides whether a contact's proposed key set, read at record revision [version], may replace the
 * current key set of a trust record, and returns the change kind with the record to keep. Both the
 * record and the candidate are validated, and the candidate must belong to the record's relay
 * domain and remote participant. A record already one revision past [version] that holds the
 * candidate as its current set counts as a repeat. Any other revision mismatch is stale. Only a
 * forced update of a Changed record whose pending candidate matches builds a new revision, and
 * every other case leaves the record untouched.
 */
package app.transfer

import app.trust.ChangeKind
import app.trust.ClipboardStatus
import app.trust.ContactTrustMutationResult
import app.trust.ContactTrustRecord
import app.trust.TrustLevel
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

/**
 * Accepts a contact's changed key set into its trust record: with [forceUpdate], the pending
 * candidate becomes the current key set at TOFU level and the old one is retired.
 */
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
        // A key set for another relay domain or participant fails with IllegalArgumentException
        // instead of producing a result.
        require(
            candidate.relayDomain == scope.relayDomain &&
                candidate.participantId == scope.remoteParticipantId,
        )
        val hash = candidate.hash()
        val expectedRevision = version + 1
        // Repeat of an accepted update. Example: version 4, record revision 5, status Current,
        // same hash. A forced call on a Tofu record reads Unchanged, and anything else reads
        // Stale.
        if (revision == expectedRevision && status == ClipboardStatus.Current && currentKeySet.hash().contentEquals(hash)) {
            val explicitUnchanged = forceUpdate && trustLevel == TrustLevel.Tofu
            return ContactTrustMutationResult(
                if (explicitUnchanged) ChangeKind.Unchanged else ChangeKind.Stale,
                current,
            )
        }
        if (revision != version) return ContactTrustMutationResult(ChangeKind.Stale, current)
        if (
            status == ClipboardStatus.Changed &&
            candidateKeySet?.hash()?.contentEquals(hash) == true &&
            forceUpdate
        ) {
            // The hashes are copied so the new record shares no arrays with the old one; the
            // outgoing current hash is added only if it is not already retired.
            val retired = current.retiredKeySetHashes.mapTo(mutableListOf()) { it.copyOf() }
            if (retired.isEmpty() || retired.none { it.contentEquals(currentKeySet.hash()) }) {
                retired += currentKeySet.hash()
            }
            // Math.addExact throws ArithmeticException instead of wrapping a revision that is at
            // Long.MAX_VALUE.
            val next = current.copy(
                currentKeySet = candidate.snapshot(),
                candidateKeySet = null,
                retiredKeySetHashes = retired,
                level = TrustLevel.Tofu,
                status = ClipboardStatus.Current,
                revision = Math.addExact(revision, 1L),
            )
            next.validate()
            return ContactTrustMutationResult(ChangeKind.Accepted, next)
        }
        // Reached by a Changed record without force, a candidate that differs from the pending
        // one, or a Current record with another hash at this revision.
        return ContactTrustMutationResult(ChangeKind.Blocked, current)
    }
}
