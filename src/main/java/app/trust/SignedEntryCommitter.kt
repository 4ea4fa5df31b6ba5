/*
 * Attaches a signed receipt to an Applied journal entry. The receipt must have a 64-byte
 * signature, a 32-byte key-set hash, a 65-byte signing key and a non-negative epoch. Its format
 * must be 1 or 2 and must match any format already recorded. Committing an identical receipt again
 * returns the entry unchanged, while a differing receipt fails its require.
 */
package app.trust

internal class SignedEntryCommitter(
    private val signature: ByteArray,
    private val epoch: Long,
    private val keySetHash: ByteArray,
    private val signingKey: ByteArray,
    private val version: Int,
) : (ContactClipboardApplyJournalEntry) -> ContactClipboardApplyJournalEntry {
    override fun invoke(current: ContactClipboardApplyJournalEntry): ContactClipboardApplyJournalEntry {
        val existingVersion = current.appliedFormat
        val signatureCopy = signature
        val keyHashCopy = keySetHash
        val signerKeyCopy = signingKey
        current.validate()
        require(current.state == ContactClipboardJournalState.Applied)
        require(signatureCopy.size == 64 && epoch >= 0 &&
            keyHashCopy.size == 32 && signerKeyCopy.size == 65)
        require(version in 1..2 && (existingVersion == null ||
            existingVersion == version))
        val existingSignature = current.receiptSignature
        if (existingSignature != null) {
            // A receipt that is already recorded must match the new one exactly.
            require(existingSignature.contentEquals(signatureCopy) &&
                current.receiptAppliedAtUnixMs == epoch &&
                current.receiptRecipientKeySetHash
                    ?.contentEquals(keyHashCopy) == true &&
                current.receiptSignerSigningPublicKey
                    ?.contentEquals(signerKeyCopy) == true &&
                existingVersion == version)
            // Returning the same entry without a revision bump makes a repeated commit of the same
            // receipt have no further effect.
            return current
        }
        // Storing copies of the arrays means later changes to the caller's arrays do not alter the
        // entry. The epoch is kept as receiptAppliedAtUnixMs.
        val next = current.copy(
            revision = Math.addExact(current.revision, 1),
            receiptSignature = signatureCopy.copyOf(),
            receiptAppliedAtUnixMs = epoch,
            receiptRecipientKeySetHash = keyHashCopy.copyOf(),
            receiptSignerSigningPublicKey = signerKeyCopy.copyOf(),
            appliedFormat = version,
        )
        next.validate()
        return next
    }
}
