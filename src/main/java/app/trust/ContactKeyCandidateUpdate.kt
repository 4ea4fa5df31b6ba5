package app.trust

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import java.security.MessageDigest

/**
 * Proposes [candidate], the key set the relay serves now, to a contact's trust record read at
 * revision [generation]: a new key set becomes the Changed candidate for review (ContactClipboardUpdater kind 0).
 */
internal class ContactKeyCandidateUpdate(
    private val generation: Long,
    private val candidate: ContactClipboardPublicKeySet,
) : (ContactTrustRecord) -> ContactTrustMutationResult {
    override fun invoke(record: ContactTrustRecord): ContactTrustMutationResult {
        record.validate()
        val currentCandidate = record.candidateKeySet
        val scope = record.scope
        candidate.validate()
        require(
            candidate.relayDomain ==
                scope.relayDomain &&
                candidate.participantId == scope.remoteParticipantId,
        )
        val candidateHash = candidate.hash()
        // Checked before the stale test, so a retry of a change that already bumped the
        // revision by one reports Unchanged instead of Stale.
        return if (
            record.revision == generation + 1L &&
            currentCandidate != null &&
            currentCandidate.hash().contentEquals(candidateHash)
        ) {
            ContactTrustMutationResult(
                ChangeKind.Unchanged,
                record,
            )
        } else if (record.revision != generation) {
            ContactTrustMutationResult(
                ChangeKind.Stale,
                record,
            )
        } else if (
            record.status == ClipboardStatus.Unavailable ||
            record.status == ClipboardStatus.RekeyRequired
        ) {
            ContactTrustMutationResult(
                ChangeKind.Blocked,
                record,
            )
        } else if (record.currentKeySet.hash().contentEquals(candidateHash)) {
            ContactTrustMutationResult(
                ChangeKind.Unchanged,
                record,
            )
        } else if (
            record.retiredKeySetHashes.any {
                MessageDigest.isEqual(it, candidateHash)
            }
        ) {
            ContactTrustMutationResult(
                ChangeKind.Blocked,
                record,
            )
        } else if (
            currentCandidate != null &&
            currentCandidate.hash().contentEquals(candidateHash)
        ) {
            ContactTrustMutationResult(
                ChangeKind.Unchanged,
                record,
            )
        } else {
            // Math.addExact throws ArithmeticException instead of wrapping when the revision
            // is Long.MAX_VALUE.
            val updated =
                record.copy(
                    candidateKeySet = candidate.snapshot(),
                    status = ClipboardStatus.Changed,
                    revision = Math.addExact(record.revision, 1L),
                )
            // Validates the copy before returning it, so callers only get records that pass
            // validate().
            updated.validate()
            ContactTrustMutationResult(
                ChangeKind.Changed,
                updated,
            )
        }
    }
}
