/*
 * Holds the trust state kept for one remote contact within one scope and checks it on demand
 * through validate, which throws IllegalArgumentException from require at the first broken rule.
 * Both the current key set and any candidate key set must name the scope's relay domain and remote
 * participant.
 */
package app.trust

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

data class ContactTrustRecord(
    val scope: ContactTrustScope,
    val currentKeySet: ContactClipboardPublicKeySet,
    val candidateKeySet: ContactClipboardPublicKeySet?,
    val retiredKeySetHashes: List<ByteArray>,
    val level: TrustLevel,
    val status: ClipboardStatus,
    val revision: Long,
) {
    fun validate() {
        val scopeParticipantId = scope.remoteParticipantId
        val scopeRelayDomain = scope.relayDomain
        require(revision >= 1)
        currentKeySet.validate()
        require(currentKeySet.relayDomain == scopeRelayDomain &&
            currentKeySet.participantId == scopeParticipantId)
        // A candidate key set is present exactly when the status is Changed, so a candidate
        // without Changed fails, and so does Changed without a candidate.
        require((status == ClipboardStatus.Changed) ==
            (candidateKeySet != null))
        candidateKeySet?.let {
            it.validate()
            require(it.relayDomain == scopeRelayDomain &&
                it.participantId == scopeParticipantId)
        }
        if (retiredKeySetHashes.isNotEmpty()) {
            // Each retired hash must be exactly 32 bytes long.
            for (hash in retiredKeySetHashes) require(hash.size == 32)
        }
        // Byte arrays compare by identity, so duplicates are detected on their text form.
        val retiredHashes =
            retiredKeySetHashes.map { hash -> hash.joinToString(transform = ByteHexFormatter(3)) }
                .toSet()
        // Equal hashes collapse into one set element, so the set comes out smaller than the list
        // and validation fails; an empty list passes.
        require(retiredHashes.size == retiredKeySetHashes.size)
    }
}
