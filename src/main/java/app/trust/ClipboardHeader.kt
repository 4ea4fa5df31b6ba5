/*
 * Holds the data a contact offer is bound to. validate checks each field's canonical form and
 * bounds. encode builds the labelled transcript that associatedData returns. encode checks nothing
 * itself, so an unvalidated header encodes as it stands.
 */
package app.trust

import java.util.UUID

/** What a sealed contact offer is bound to: relay, offer, both parties and their key sets, lifetime and bundle. */
data class ClipboardHeader(
    val relayDomain: String,
    val offerId: String,
    val senderParticipantId: String,
    val recipientParticipantId: String,
    val senderKeySetHash: ByteArray,
    val recipientKeySetHash: ByteArray,
    val createdAt: Long,
    val expiresAt: Long,
    val format: Int,
    val bundleLength: Int,
) {
    fun validate() {
        require(ApprovalCrypto.canonicalOrigin(relayDomain) == relayDomain)
        // Each id must match UUID.toString's canonical form, the same rule
        // requireValidParticipantId applies.
        listOf(offerId, senderParticipantId, recipientParticipantId).forEach { require(UUID.fromString(it).toString() == it) }
        require(senderKeySetHash.size == 32 && recipientKeySetHash.size == 32)
        require(createdAt > 0L && expiresAt > createdAt)
        // bundleLength must lie from 16 to 1,048,576, which is 1 MiB.
        require((format == 1 || format == 2) && bundleLength in 16..1_048_576)
    }

    /**
     * Only the relay domain is variable-length and carries a prefix. Once validated, the ids,
     * 32-byte hashes, longs and ints all have fixed widths, so the field boundaries are fixed.
     */
    fun encode(): ByteArray =
        ApprovalCrypto.transcript(
            "pritabex-contact-offer-header-v1",
            ApprovalCrypto.encodeString(relayDomain),
            ApprovalCrypto.encodeUuid(offerId),
            ApprovalCrypto.encodeUuid(senderParticipantId),
            ApprovalCrypto.encodeUuid(recipientParticipantId),
            senderKeySetHash,
            recipientKeySetHash,
            ApprovalCrypto.encodeLong(createdAt),
            ApprovalCrypto.encodeLong(expiresAt),
            ApprovalCrypto.encodeInt(format),
            ApprovalCrypto.encodeInt(bundleLength),
        )

    /** The content and wrap ciphertexts are bound to the whole header. */
    fun associatedData(): ByteArray = encode()
}
