/*
 * Holds the fields that describe one manual end-to-end transfer, checks them against fixed rules
 * and turns them into a canonical byte transcript and its SHA-256 digest. canonicalBytes runs
 * every check first and only then encodes the fields in a fixed order under the "context" label,
 * so any change to field order or encoding changes the bytes and the hash.
 */
package com.pritabex.app.data.clipboard

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto

data class ManualTransferContext(
    val version: Int,
    val relay: String,
    val operationId: String,
    val senderAccount: String,
    val senderDeviceBinding: String,
    val receiverAccount: String,
    val receiverDevice: String,
    val senderKeyId: String,
    val senderKeyHash: String,
    val senderEpoch: Long,
    val receiverKeyId: String,
    val receiverKeyHash: String,
    val receiverEpoch: Long,
    val receiverPublicHash: String,
    val receiverKeyRevision: Long,
    val clientBatchId: String,
    val batchIndex: Int,
    val createdAt: Long,
    val expiresAt: Long,
    val fileName: String,
) {
    internal fun canonicalBytes(): ByteArray {
        ManualTransferCrypto.ensure("manual_e2e_version_unsupported", version == 1)
        // The relay must already equal its canonical origin form; it is compared, not rewritten.
        ManualTransferCrypto.ensure("manual_e2e_wrong_relay", relay == ApprovalCrypto.canonicalOrigin(relay))
        ManualTransferCrypto.validateId(operationId)
        ManualTransferCrypto.validateId(senderAccount)
        ManualTransferCrypto.validateId(receiverAccount)
        ManualTransferCrypto.validateId(senderKeyId)
        ManualTransferCrypto.validateId(receiverKeyId)
        // The decoded bytes are discarded; these calls only check that the four strings decode as
        // hex.
        ManualTransferCrypto.decodeHex(senderDeviceBinding)
        ManualTransferCrypto.decodeHex(senderKeyHash)
        ManualTransferCrypto.decodeHex(receiverKeyHash)
        ManualTransferCrypto.decodeHex(receiverPublicHash)
        ManualTransferCrypto.ensure("manual_e2e_key_epoch_invalid", senderEpoch > 0L && receiverEpoch > 0L && receiverKeyRevision >= 0L)
        // An empty receiverDevice means sending to another account with revision 0. A non-empty
        // one means sending to a device of the sender's own account with revision above 0.
        if (receiverDevice.isEmpty()) {
            ManualTransferCrypto.ensure("manual_e2e_recipient_invalid", senderAccount != receiverAccount && receiverKeyRevision == 0L)
        } else {
            ManualTransferCrypto.validateId(receiverDevice)
            ManualTransferCrypto.ensure("manual_e2e_recipient_invalid", senderAccount == receiverAccount && receiverKeyRevision > 0L)
        }
        // Unbatched transfers carry the sentinel index -1. Batched ones need an index from 0 to
        // 9,999 and a receiver device, so batches only occur within one account.
        if (clientBatchId.isEmpty()) {
            ManualTransferCrypto.ensure("manual_e2e_batch_invalid", batchIndex == -1)
        } else {
            ManualTransferCrypto.validateId(clientBatchId)
            ManualTransferCrypto.ensure("manual_e2e_batch_invalid", batchIndex in 0..9_999 && receiverDevice.isNotEmpty())
        }
        // For example, createdAt 100 with expiresAt 604_900 passes (difference 604_800), while
        // 604_901 fails.
        ManualTransferCrypto.ensure("manual_e2e_expiry_invalid", createdAt > 0L && expiresAt > createdAt && expiresAt - createdAt <= 604_800L)
        // Size of the encoded name without its first 4 bytes
        ManualTransferCrypto.ensure("manual_e2e_filename_invalid", fileName.isNotEmpty() && fileName != "." && fileName != ".." && fileName.none { it in "/\\\u0000\r\n" } && ApprovalCrypto.encodeString(fileName).let { it.copyOfRange(4, it.size) }.size <= 1_024)
        // batchIndex is encoded as batchIndex + 1, so the unbatched -1 becomes 0 and index 0
        // becomes 1.
        return ApprovalCrypto.transcript(
            "context",
            ApprovalCrypto.encodeInt(version),
            ApprovalCrypto.encodeString(relay),
            ApprovalCrypto.encodeString(operationId),
            ApprovalCrypto.encodeString(senderAccount),
            ApprovalCrypto.encodeString(senderDeviceBinding),
            ApprovalCrypto.encodeString(receiverAccount),
            ApprovalCrypto.encodeString(receiverDevice),
            ApprovalCrypto.encodeString(senderKeyId),
            ApprovalCrypto.encodeString(senderKeyHash),
            ApprovalCrypto.encodeLong(senderEpoch),
            ApprovalCrypto.encodeString(receiverKeyId),
            ApprovalCrypto.encodeString(receiverKeyHash),
            ApprovalCrypto.encodeLong(receiverEpoch),
            ApprovalCrypto.encodeString(receiverPublicHash),
            ApprovalCrypto.encodeLong(receiverKeyRevision),
            ApprovalCrypto.encodeString(clientBatchId),
            ApprovalCrypto.encodeInt(batchIndex + 1),
            ApprovalCrypto.encodeLong(createdAt),
            ApprovalCrypto.encodeLong(expiresAt),
            ApprovalCrypto.encodeString(fileName)
        )
    }

    /**
     * Runs all of canonicalBytes' checks before digesting, so the hash covers exactly the
     * transcript bytes.
     */
    internal fun hash(): ByteArray = ApprovalCrypto.sha256(canonicalBytes())
}
