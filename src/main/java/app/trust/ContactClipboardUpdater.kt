/*
 * Checks a proposed public key set for a contact against that contact's trust record and returns
 * the record with a ChangeKind. The caller passes the revision it last read as generation. A new
 * record is only written when the record still holds exactly that revision, and the write bumps
 * the revision by one. Repeating the same call after it succeeded is therefore reported Unchanged
 * rather than Stale. Records that are Unavailable or RekeyRequired, and key sets retired earlier,
 * come back Blocked.
 */
package app.trust

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

import java.security.MessageDigest

internal class ContactClipboardUpdater(
    private val kind: Int,
    private val generation: Long,
    private val target: Any,
) : (ContactTrustRecord) -> ContactTrustMutationResult {
    /**
     * The secondary constructor fixes kind at 0. The when below has only an else branch, so every
     * kind takes the same path and target must be a ContactClipboardPublicKeySet.
     */
    constructor(generation: Long, target: ContactClipboardPublicKeySet) : this(0, generation, target)

    override fun invoke(value: ContactTrustRecord): ContactTrustMutationResult = when (kind) {
        else -> {
            val candidate = target as ContactClipboardPublicKeySet
            val record = value as ContactTrustRecord
            record.validate()
            val currentCandidate = record.candidateKeySet
            val scope = record.scope
            candidate.validate()
            // Throws IllegalArgumentException when the candidate names another relay domain or
            // participant than the record's scope. This check runs before any revision test, so
            // even a stale call fails here.
            require(
                candidate.relayDomain ==
                    scope.relayDomain &&
                    candidate.participantId == scope.remoteParticipantId,
            )
            val candidateHash = candidate.hash()
            // Treats a repeat of a call that already succeeded as Unchanged. For example, with
            // generation 5, a record now at revision 6 whose pending candidate has the same hash
            // is left as it is.
            if (
                record.revision == generation + 1L &&
                currentCandidate != null &&
                currentCandidate.hash().contentEquals(candidateHash)
            ) {
                ContactTrustMutationResult(
                    ChangeKind.Unchanged,
                    record,
                )
            } else if (record.revision != generation) {
                // Any other revision mismatch means the record moved on since the caller read it,
                // so it is returned untouched.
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
                // A candidate equal to the key set already in use is no change.
                ContactTrustMutationResult(
                    ChangeKind.Unchanged,
                    record,
                )
            } else if (
                record.retiredKeySetHashes.any {
                    // Any match against an earlier retired key set's hash blocks adopting that set
                    // again.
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
                // Stores a snapshot of the candidate, marks the status Changed and raises the
                // revision by one. Math.addExact throws ArithmeticException at Long.MAX_VALUE
                // instead of wrapping around.
                val updated =
                    record.copy(
                        candidateKeySet = candidate.snapshot(),
                        status = ClipboardStatus.Changed,
                        revision = Math.addExact(record.revision, 1L),
                    )
                // The updated record is checked before it is handed back to the caller.
                updated.validate()
                ContactTrustMutationResult(
                    ChangeKind.Changed,
                    updated,
                )
            }
        }
    }
}
