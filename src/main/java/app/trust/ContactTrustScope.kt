/*
 * Identifies a trust relationship by relay domain plus local and remote participant. Construction
 * rejects a non-canonical domain, an id that is not a UUID, and identical local and remote
 * participants.
 */
package app.trust

import java.util.UUID

data class ContactTrustScope(
    val relayDomain: String,
    val localParticipantId: String,
    val remoteParticipantId: String,
) {
    init {
        require(ApprovalCrypto.canonicalOrigin(relayDomain) == relayDomain)
        val localId =
            UUID.fromString(localParticipantId).toString()
        val remoteId =
            UUID.fromString(remoteParticipantId).toString()
        // The ids are compared after parsing and re-rendering as UUIDs, so two spellings that
        // differ only in letter case count as the same participant.
        require(localId != remoteId)
    }

    fun toKey(): String =
        "$relayDomain|$localParticipantId|$remoteParticipantId"
}
