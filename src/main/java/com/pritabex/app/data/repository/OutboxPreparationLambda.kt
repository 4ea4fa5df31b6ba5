/*
 * Turns a queued outbox row back into a ready upload by reusing the already encrypted payload.
 * invoke reads state.json and payload.tbm1 from the row's directory, rehashes a binding over
 * account, device, row and batch values, and matches it against the stored one. It then checks the
 * sealed admission context field by field. The session is verified at the start and again before
 * returning, and each failed check goes to ManualTransferCrypto.ensure with a named reason.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.db.OutboxItem
import app.trust.ManualTransferCrypto
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

// Rebuilds the prepared upload from the saved retry state, after checking it still matches the outbox row.
class OutboxPreparationLambda(
    val repository: ManualTransferE2eRepository,
    val identity: AccountDeviceScope,
    val item: OutboxItem,
    val itemKey: ManualBatch,
    val ownKeySet: ContactClipboardPublicKeySet,
) : suspend () -> ManualTransferPrepared {
    override suspend fun invoke(): ManualTransferPrepared {
        repository.verifySession(identity)
        // The directory name comes from hashString of the row id, not the raw id.
        val recordDir = File(identity.directory, "outbox/" + ManualTransferE2eRepository.hashString(item.fileRecordId))
        val stateFile = File(recordDir, "state.json")
        ManualTransferCrypto.ensure("manual_e2e_retry_state_unavailable", stateFile.isFile)
        val retryEnvelope = repository.readJsonFile(stateFile, ManualTransferE2eRepository.Prepared::class.java)
        // For queued_b1_3 this yields 3, and a non-numeric tail yields null, which then enters the
        // binding.
        val expectedIndex = item.fileRecordId.substringAfterLast('_').toIntOrNull()
        val expectedName = (item.originalFileName ?: "file").trim()
        // The order of this list, with its empty-string and null entries, must stay fixed, because
        // any change alters the JSON bytes and so the hash compared below.
        val storedBinding = repository.gson.toJson(
            listOf(
                identity.relay,
                identity.participantId,
                identity.deviceId,
                item.fileRecordId,
                expectedName,
                item.targetDeviceId,
                "",
                null,
                itemKey.clientBatchId,
                expectedIndex,
            ),
        ).toByteArray(Charsets.UTF_8)
        val expectedBinding = ManualTransferE2eRepository.hashBytes(storedBinding)
        ManualTransferCrypto.ensure("manual_e2e_retry_binding_changed", retryEnvelope.binding == expectedBinding)
        val encrypted = File(recordDir, "payload.tbm1")
        val validEnvelope = retryEnvelope.envelope
        val validManifest = retryEnvelope.logical
        val device = identity.deviceId
        val now = ManualTransferE2eRepository.now()
        validEnvelope.validateManifest()
        val admission = validEnvelope.admission
        admission.verify(ownKeySet)
        validManifest.encode()
        val context = admission.context
        val batchIndex = item.fileRecordId.substringAfterLast('_').toIntOrNull()
        val ownKeyHash = ManualTransferCrypto.hex(ownKeySet.hash())
        // The sealed context must describe exactly this row sent from and to our own account.
        val matchesRetry = batchIndex != null &&
            batchIndex in 0 until itemKey.batchSize &&
            item.fileRecordId == "queued_${itemKey.clientBatchId}_$batchIndex" &&
            context.operationId == item.fileRecordId &&
            context.clientBatchId == itemKey.clientBatchId &&
            context.batchIndex == batchIndex &&
            context.relay == identity.relay &&
            context.senderAccount == identity.participantId &&
            context.receiverAccount == identity.participantId &&
            context.receiverDevice == item.targetDeviceId &&
            context.senderDeviceBinding == ManualTransferCrypto.deviceBinding(
                identity.relay,
                identity.participantId,
                device,
                item.fileRecordId,
            ) &&
            context.senderKeyId == ownKeySet.keySetId &&
            context.senderKeyHash == ownKeyHash &&
            context.receiverKeyId == ownKeySet.keySetId &&
            context.receiverKeyHash == ownKeyHash &&
            context.expiresAt > now &&
            context.fileName == (item.originalFileName ?: "file").trim() &&
            validManifest.length == item.sizeBytes &&
            validManifest.note == null
        // With batchSize 4 and clientBatchId b1, only queued_b1_0 through queued_b1_3 can pass. An
        // expiresAt at or before now also fails here, as does a manifest note.
        ManualTransferCrypto.ensure("manual_e2e_retry_binding_changed", matchesRetry)
        // The payload counts only as a regular, non-symlink file whose length and hash equal the
        // admission's.
        val hasPayload = try {
            encrypted.isFile && !Files.isSymbolicLink(encrypted.toPath()) &&
                encrypted.length() == admission.wireLength &&
                repository.hashFile(encrypted, identity) == admission.wireHash
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            false
        }
        ManualTransferCrypto.ensure("manual_e2e_retry_payload_unavailable", hasPayload)
        // The session is checked again after the payload work and before anything is returned.
        repository.verifySession(identity)
        return ManualTransferPrepared(
            encrypted,
            retryEnvelope.envelope,
            retryEnvelope.logical,
            repository.encodeHeader(retryEnvelope.envelope.admission),
            repository.gson.toJson(retryEnvelope.envelope).toRequestBody("application/json".toMediaType()),
        )
    }
}
