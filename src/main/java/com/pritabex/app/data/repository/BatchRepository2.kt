package com.pritabex.app.data.repository

import android.content.Context
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import app.trust.ApiError
import app.trust.ManualTransferCrypto
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import com.pritabex.app.data.clipboard.ManualTransferE2ePreflight
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * The sender's side of one manual batch: each file of a batch queued in the outbox is sealed for
 * the contact through [manualE2e] and handed to the relay; the outbox rows follow its state.
 */
class BatchRepository2(
    val api: PritaBexApi,
    val manualE2e: ManualTransferE2eRepository,
    val outboxDao: OutboxDao,
    val files: FileEntry2,
    val tokenStore: EncryptedSessionStore,
    val context: Context,
) {
    /**
     * Seals every file of the batch [bundleId] for the contact [recipientUserId] (the account, no
     * device) and sends it; each row is marked sent once the relay holds it.
     */
    suspend fun sendBatch(bundleId: String, recipientUserId: String, items: List<OutboxItem>) {
        val owner = files.currentIdentity()
        val scope = manualE2e.openScope(false)
        // The state sync registers this device, which the contact's check of the sender needs.
        manualE2e.loadState(scope, false)
        val keySet = manualE2e.resolveRecipientKeySet(scope, recipientUserId)
        val preflight = manualE2e.parseValidatedBody(api.manualE2ePreflight("", recipientUserId), scope,
            ManualTransferE2ePreflight::class.java, "preflight", false, false)
        val local = manualE2e.localKeySet(scope)
        val clientBatchId = bundleId.substringAfterLast(':')
        for (item in items) {
            // A retry of a half-sent batch leaves out what was sent the first time.
            if (item.status == "sent") continue
            val index = item.fileRecordId.substringAfterLast('_').toInt()
            val name = (item.originalFileName ?: "file").trim()
            // A sealed batch names a device, so each file to a contact is sealed on its own (no batch,
            // index -1); the relay keeps them together under the batch id.
            // The sealed operation id is a UUID; the row's own id names it, so a retry finds the same outbox entry.
            val operationId = UUID.nameUUIDFromBytes(item.fileRecordId.toByteArray(Charsets.UTF_8)).toString()
            val binding = ManualTransferE2eRepository.hashString(manualE2e.gson.toJson(
                listOf(scope.relay, scope.participantId, scope.deviceId, operationId, name, recipientUserId, clientBatchId, index)))
            val prepared = ManualE2ePrepareWorker(scope, manualE2e, operationId, local, binding, preflight,
                keySet.receivePublicKey, 0L, 86400L, File(item.localPath!!), "", "", -1, name)()
            manualE2e.requireBody(
                api.sendManualBatchItem(clientBatchId, index, items.size, recipientUserId, name, prepared.admissionHeader, prepared.envelopeBody,
                    MultipartBody.Part.createFormData("file", item.fileRecordId, prepared.wire.asRequestBody())), scope)
            // updateStatus sets the ack count (its statement writes ackCount): none has acknowledged it yet.
            outboxDao.updateStatus(item.fileRecordId, "sent", 0)
        }
        // Once all are sent the batch leaves the pending ones, and its outbox copies go.
        outboxDao.replaceBundleId(bundleId, "batch:sent:$clientBatchId")
        manualOutboxCleanup(CacheManager(outboxDao, this), SyncRequest(OutboxBundleRef("batch:sent:$clientBatchId"), owner, clientBatchId, items.size))
    }

    /** Deletes the manual-outbox copies of [entries] while [ownerId] is still the owner, and clears their paths. */
    internal suspend fun cleanupManualOutbox(entries: List<OutboxItem>, ownerId: String?, prefix: String, maxCount: Int) {
        val outboxDirectory = File(
            context.filesDir.canonicalFile,
            "manual-outbox",
        )
        // Nothing is deleted unless the directory path is already canonical and not a symbolic link.
        if (
            outboxDirectory.canonicalFile != outboxDirectory ||
            Files.isSymbolicLink(outboxDirectory.toPath())
        ) return
        entries.forEach { entry ->
            if (files.currentIdentity() != ownerId) return
            val localPath = entry.localPath ?: return@forEach
            val local = File(localPath).absoluteFile ?: return@forEach
            // Only queued_<prefix>_<index> files placed directly in the outbox directory are removed.
            val expectedPrefix = "queued_${prefix}_"
            // With prefix "ab" and maxCount 5, "queued_ab_3" qualifies but "queued_ab_5" does not. A
            // non-numeric suffix gives null and fails the range check.
            val queuedIndex = local.name.removePrefix(expectedPrefix).toIntOrNull()
            val parentInsideQueue = local.parentFile?.canonicalFile == outboxDirectory &&
                !Files.isSymbolicLink(local.toPath()) &&
                local.canonicalFile == File(outboxDirectory, local.name)
            val belongsToRequest = parentInsideQueue &&
                local.name.startsWith(expectedPrefix) &&
                queuedIndex in 0 until maxCount
            if (!belongsToRequest) return@forEach
            if (files.currentIdentity() != ownerId) return
            // A file that is already missing still has its path cleared. A non-file or a failed delete
            // keeps the record.
            if (local.exists() && (!local.isFile || !local.delete())) return@forEach
            if (files.currentIdentity() != ownerId) return
            outboxDao.clearLocalPath(entry.fileRecordId)
        }
    }

    /**
     * Accepts every file a contact sent: each offer is checked and accepted ([acceptManualTransfer]),
     * then its content decrypted into this session's downloads (incoming/<session fingerprint>) and
     * listed in its inbox as a downloaded file. Returns the files.
     */
    suspend fun acceptContactTransfers(): List<File> {
        val scope = manualE2e.openScope(false)
        val accepted = ArrayList<File>()
        for (offer in manualE2e.requireBody(api.getContactTransferOffers(), scope)) {
            accepted.add(acceptContactTransfer(offer, scope))
        }
        return accepted
    }

    /** Accepts the one contact offer [offer] as [acceptContactTransfers] accepts each; returns its file. */
    suspend fun acceptContactTransfer(offer: ManualTransferDto): File = acceptContactTransfer(offer, manualE2e.openScope(false))

    /**
     * Accepts [offer] as the offers inbox shows it (its sender and file name) through
     * [acceptManualTransfer], which checks its envelope against the contact's trusted keys, pins a
     * contact seen for the first time and sends the signed receipt; then downloads and decrypts it.
     */
    suspend fun acceptContactTransfer(offer: ManualTransferDto, scope: AccountDeviceScope): File {
        val owner = files.currentIdentity() ?: throw ClipMismatchException()
        val inbox = File(files.downloadsDir, owner).apply { mkdirs() }
        val sender = offer.counterpartUserId ?: throw ApiError("manual_e2e_wrong_recipient")
        acceptManualTransfer(manualE2e, scope.session, sender, offer.originalFileName, offer.id)
        // The file opens with the envelope that was checked and kept in the E2E inbox on accepting.
        val envelope = manualE2e.readJsonFile(ManualTransferE2eRepository.stateFile(scope, "inbox", offer.id),
            ManualTransferE2eRepository.Received::class.java).envelope
        val target = File(File(inbox, offer.id).apply { mkdirs() }, File(offer.originalFileName).name.ifEmpty { offer.id })
        val key = manualE2e.unwrapManualTransferKey(scope, envelope, manualE2e.localKeySet(scope))
        try {
            manualE2e.requireBody(api.downloadContactTransfer(offer.id), scope).byteStream().use { input ->
                target.outputStream().use { output ->
                    ManualTransferCrypto.decryptStream(input, output, envelope, key) { manualE2e.verifySession(scope) }
                }
            }
        } catch (e: Exception) {
            target.delete()
            throw e
        } finally {
            key.fill(0)
        }
        files.database.cachedFileDao().upsertAll(listOf(CachedFile(offer.id, target.name, target.name, target.length(), null, 1,
            Instant.now().toString(), false, null, true, target.absolutePath, true, false, owner, scope.deviceId)))
        return target
    }

    companion object
}
