/*
 * Records one clipboard apply attempt as an immutable value that moves forward through a fixed
 * state chain. Each real step produces a copy with the revision raised by one and a new timestamp.
 * The validate method holds the field invariants, and advance calls it before every step.
 */
package app.trust

import java.util.UUID

data class ContactClipboardApplyJournalEntry(val relayDomain: String, val ownerParticipantId: String, val offerId: String, val applyAttemptId: String, val envelopeDigest: ByteArray, val state: ContactClipboardJournalState, val revision: Long, val updatedAtUnixMs: Long, val claimToken: ByteArray?, val receiptSignature: ByteArray?, val receiptAppliedAtUnixMs: Long?, val receiptRecipientKeySetHash: ByteArray?, val receiptSignerSigningPublicKey: ByteArray?, val appliedFormat: Int?) {
    /**
     * Starts a new attempt in Claimed at revision 1, with no claim token, receipt or applied
     * format.
     */
    constructor(relayDomain: String, ownerParticipantId: String, offerId: String, applyAttemptId: String, envelopeDigest: ByteArray, updatedAtUnixMs: Long) : this(relayDomain, ownerParticipantId, offerId, applyAttemptId, envelopeDigest, ContactClipboardJournalState.Claimed, 1L, updatedAtUnixMs, null, null, null, null, null, null)

    /**
     * Asking for the current state returns this instance unchanged. Otherwise only the single
     * forward step Claimed→Ready→WriteStarted→Applied→Acked is allowed. For example, Ready at
     * revision 2 becomes WriteStarted at revision 3. addExact throws on overflow instead of
     * wrapping.
     */
    fun advance(next: ContactClipboardJournalState, nowUnixMs: Long): ContactClipboardApplyJournalEntry { validate(); require(nowUnixMs >= updatedAtUnixMs) { "Contact clipboard journal time cannot move backwards." }; if (next == state) return this; require((state to next) in setOf(ContactClipboardJournalState.Claimed to ContactClipboardJournalState.Ready, ContactClipboardJournalState.Ready to ContactClipboardJournalState.WriteStarted, ContactClipboardJournalState.WriteStarted to ContactClipboardJournalState.Applied, ContactClipboardJournalState.Applied to ContactClipboardJournalState.Acked)) { "Contact clipboard journal transition is not allowed." }; return copy(state = (next), revision = Math.addExact(revision, 1L), updatedAtUnixMs = nowUnixMs) }
    fun validate() {
        // The relay domain must already be in canonical origin form. The digest and the claim
        // token, if present, must each be 32 bytes, and the revision must be at least 1.
        require(ApprovalCrypto.canonicalOrigin(relayDomain)==relayDomain); requireCanonicalUuid(ownerParticipantId); requireCanonicalUuid(offerId); requireCanonicalUuid(applyAttemptId); require(envelopeDigest.size==32&&revision>=1L&&updatedAtUnixMs>=0L); require(claimToken==null||claimToken.size==32)
        // The signature and the applied time must be present together. The key-set hash and the
        // signer key must be present together, and only when there is a signature. An applied
        // format of 1 or 2 is allowed only in Applied or Acked.
        require(!(receiptSignature==null)==!(receiptAppliedAtUnixMs==null)); require(receiptSignature==null||receiptSignature.size==64); require(receiptSignature!=null||receiptRecipientKeySetHash==null&&receiptSignerSigningPublicKey==null); require(receiptRecipientKeySetHash==null||receiptRecipientKeySetHash.size==32); require(receiptSignerSigningPublicKey==null||receiptSignerSigningPublicKey.size==65); require(!(receiptRecipientKeySetHash==null)==!(receiptSignerSigningPublicKey==null)); require(appliedFormat==null||appliedFormat in 1..2); require(appliedFormat==null||state==ContactClipboardJournalState.Applied||state==ContactClipboardJournalState.Acked)
    }
    /**
     * An identifier passes only if it survives a parse-and-print round trip unchanged.
     * UUID.toString prints lowercase, so uppercase hex is rejected.
     */
    companion object { fun requireCanonicalUuid(v: String) { require(UUID.fromString(v).toString()==v) { "Contact clipboard journal identifier is not canonical." } } }
}
