package com.pritabex.app.data.repository

import android.content.Context
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import app.auth.toSessionKey
import app.transfer.TransferNotifier
import app.transfer.markShareTransferQueued
import app.clipboard.crypto.atomicCopyToFile
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedDeviceDao
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.CachedFileDao
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.NonCancellable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.HashingSource
import okio.buffer
import retrofit2.Response

/** Files received and to be downloaded: the inbox rows, and those of them not on this device yet. */
data class PendingDownloads(val received: List<CachedFile>, val downloadable: List<CachedFile>)

/**
 * Files between the user's own devices: outgoing files are copied into the outbox and uploaded in
 * chunks to one device; incoming files are listed from this device's inbox and downloaded, their
 * content checked against the hash the sender gave. The content travels sealed for the target
 * device through [manualE2e] (prepareSend on the way out, saveResponse on the way in).
 */
class FileRepository(
    val api: PritaBexApi,
    val manualE2e: ManualTransferE2eRepository,
    val cachedFileDao: CachedFileDao,
    val cachedDeviceDao: CachedDeviceDao,
    override val outboxDao: OutboxDao,
    override val session: EncryptedSessionStore,
    val store: FileEntry2,
    val clipboards: ClipboardRepository2,
    val notifier: TransferNotifier,
    val context: Context,
) : ClipSyncHost() {
    val busy = MutableStateFlow(false)
    val errorMessage: MutableStateFlow<String?> get() = errorState
    /** The last failed offers load as "account:ExceptionClass" (DeferredTask kind 6); a load that succeeds clears it (kind 5). */
    val lastError = AtomicReference<String?>(null)
    val incomingFiles = MutableStateFlow<List<CachedFile>>(emptyList())
    val outgoingFiles: kotlinx.coroutines.flow.Flow<List<OutboxItem>> = outboxDao.observeAll()
    internal val _uploadProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
    val uploadQueue: StateFlow<Map<String, Int>> = _uploadProgress
    private val _downloadProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
    val downloadQueue: StateFlow<Map<String, Int>> = _downloadProgress
    val outboxMutex = Mutex()

    init {
        // A session change drops what the last session showed.
        session.addListener {
            TransferStateResetTask(this, 3).invoke()
            incomingFiles.value = emptyList(); busy.value = false
        }
    }

    /** Records a failed load of [account]'s offers by its exception class (DeferredTask kind 6). */
    fun recordRetry(account: String, reason: String) {
        lastError.set("$account:$reason")
    }

    /** Publishes the cached devices other than this one, the targets files can be sent to. */
    suspend fun refreshDevices() {
        val deviceId = session.currentAuthSession().deviceId
        activeDeviceId = deviceId
        devices.value = cachedDeviceDao.getAll().filter { it.deviceId != deviceId }
    }

    /**
     * Copies the file into the outbox under the account it was picked for, then uploads it to the
     * device unless that device is known to be offline; an offline target keeps it queued.
     */
    suspend fun importAndEnqueue(
        sourceStream: InputStream,
        deviceId: String,
        displayName: String,
        sourceUri: String?,
        deviceName: String?,
        deviceOffline: Boolean,
        account: Account,
        onProgress: (Int) -> Unit,
    ): Result<OutboxItem> = runCatching {
        session.requireIdentity(account)
        val item = enqueue(sourceStream, displayName, deviceId, deviceName, sourceUri)
        if (deviceOffline) item else sendItem(currentSessionOf(account), item, onProgress)
    }

    /** The share sheet's form of [importAndEnqueue], for the current account. */
    suspend fun uploadFile(
        inputStream: InputStream,
        fileName: String,
        targetDeviceId: String,
        senderDeviceName: String?,
        queueOnly: Boolean,
        progressListener: (Int) -> Unit,
    ): Result<OutboxItem> {
        val account = session.currentIdentity() ?: return Result.failure(ClipMismatchException())
        return importAndEnqueue(inputStream, targetDeviceId, fileName, null, senderDeviceName, queueOnly, account, progressListener)
    }

    /**
     * Copies one file picked for a contact into the manual outbox as a pending batch of its own and
     * has ManualTransferWorker send it. [mimeType] carries, as the import chain passes it, the
     * contact's user id (ShareContactsLambda's contact); [sink] is the account the file was picked
     * under, [source] the picked Uri and [callback] the foreground lease's progress (1 once copied).
     */
    suspend fun devices2(
        inputStream: InputStream,
        fileName: String,
        source: String,
        mimeType: String,
        sink: Account,
        callback: (Float) -> Unit,
    ): Result<OutboxItem> = runCatching {
        session.requireIdentity(sink)
        val batchId = UUID.randomUUID().toString()
        // BatchRepository2 sends queued_<batch>_<index> rows and deletes those copies once sent.
        val id = "queued_${batchId}_0"
        val item = withContext(Dispatchers.IO) {
            outboxCopy(File(context.filesDir, "manual-outbox"), inputStream, fileName, null, null, source, id)
                .copy(bundleId = "batch:pending:$batchId", targetRecipientUserId = mimeType)
        }
        callback(1f)
        outboxDao.upsert(item)
        context.markShareTransferQueued(true)
        item
    }

    private suspend fun enqueue(source: InputStream, name: String, targetDeviceId: String, targetName: String?, sourceUri: String?): OutboxItem =
        withContext(Dispatchers.IO) {
            val item = outboxCopy(store.outboxDir, source, name, targetDeviceId, targetName, sourceUri)
            outboxDao.upsert(item)
            item
        }

    /** Uploads every queued own-device file of the outbox, those of a staged batch ([prepareBatch]) included. */
    suspend fun sendPending(authSession: AuthSessionSnapshot) {
        for (item in outboxDao.getPending()) {
            if (item.targetDeviceId == null || item.targetRecipientUserId != null) continue
            runCatching { sendItem(authSession, item) {} }
        }
    }

    /** Puts a failed upload back in the queue and sends it again. */
    suspend fun retry(fileRecordId: String): Result<OutboxItem> = runCatching {
        val item = outboxDao.getById(fileRecordId) ?: throw IOException("Outbox item not found")
        check(item.localPath != null && File(item.localPath).exists()) { "The file is no longer in the outbox" }
        val queued = item.copy(status = "queued", progressPercent = 0, errorMessage = null)
        outboxDao.upsert(queued)
        sendItem(session.currentAuthSession(), queued) {}
    }

    /** Removes an outgoing file and its outbox copy. */
    suspend fun deleteOutboxItem(fileRecordId: String) {
        outboxMutex.withLock {
            outboxDao.getById(fileRecordId)?.localPath?.let { File(it).delete() }
            outboxDao.delete(fileRecordId)
        }
    }

    /** Hides the finished transfers from the list; the count hidden. */
    suspend fun clearHistory(): Int = outboxDao.dismissCompletedHistory()

    /**
     * Uploads the outbox copy in the relay's chunks (resuming after the chunks it already holds),
     * completes it, and stores the row under the relay's record id as sent.
     */
    private suspend fun sendItem(authSession: AuthSessionSnapshot, queued: OutboxItem, onProgress: (Int) -> Unit): OutboxItem =
        outboxMutex.withLock {
            val item = outboxDao.getById(queued.fileRecordId) ?: throw IOException("Outbox item was removed")
            val file = File(item.localPath ?: throw IOException("The file is no longer in the outbox"))
            try {
                // Sealed for the target device; the relay gets only the wire file and its envelope.
                val name = (item.originalFileName ?: "file").trim()
                // A sealed operation id is a UUID; a staged batch row (queued_<batch>_<index>) is sent under
                // the UUID its row id names, as BatchRepository2.sendBatch does.
                val operationId = item.fileRecordId.takeIf { runCatching { UUID.fromString(it).toString() == it }.getOrDefault(false) }
                    ?: UUID.nameUUIDFromBytes(item.fileRecordId.toByteArray(Charsets.UTF_8)).toString()
                val prepared = manualE2e.prepareSend(operationId, item.targetDeviceId!!, "", name, "", -1, file)
                val wire = prepared.envelope.admission
                val started = api.startFileUpload(operationId, name, wire.wireLength, wire.wireHash, item.targetDeviceId,
                    prepared.admissionHeader, prepared.envelopeBody, authSession)
                val upload = started.body()?.takeIf { started.isSuccessful } ?: throw IOException("Upload could not start (HTTP ${started.code()})")
                // A cancel request (ManualTransferE2eCoroutine variant 3) stops the upload before its next chunk.
                val tracker = uploadCoordinator.cancelTracker
                tracker.track(item.fileRecordId, UploadState.Uploading)
                withContext(Dispatchers.IO) {
                    RandomAccessFile(prepared.wire, "r").use { raf ->
                        for (index in upload.uploadedChunks until upload.totalChunks) {
                            if (tracker.isCancelRequested(item.fileRecordId)) throw TransferCancelledException("Sending was cancelled")
                            val offset = index * upload.chunkSizeBytes
                            val bytes = ByteArray(minOf(upload.chunkSizeBytes, wire.wireLength - offset).toInt())
                            raf.seek(offset)
                            raf.readFully(bytes)
                            val sent = api.uploadFileChunk(upload.sessionId, index, bytes.toRequestBody(OCTET), authSession)
                            if (!sent.isSuccessful) throw IOException("Chunk $index failed (HTTP ${sent.code()})")
                            val percent = (index + 1) * 100 / upload.totalChunks
                            outboxDao.updateActiveTransferProgress(item.fileRecordId, percent)
                            _uploadProgress.value = _uploadProgress.value + (item.fileRecordId to percent)
                            onProgress(percent)
                        }
                    }
                }
                // Past this point a cancel request is too late.
                synchronized(tracker.c) {
                    if (tracker.d[item.fileRecordId] == UploadState.CancelRequested) throw TransferCancelledException("Sending was cancelled")
                    tracker.d[item.fileRecordId] = UploadState.Committing
                }
                val completed = api.completeFileUpload(upload.sessionId, authSession)
                val record = completed.body()?.takeIf { completed.isSuccessful } ?: throw IOException("Upload could not complete (HTTP ${completed.code()})")
                val sent = item.copy(
                    fileRecordId = record.fileRecordId ?: item.fileRecordId, status = "sent", progressPercent = 100, localPath = null,
                    uploadedAtUtc = record.uploadedAtUtc ?: item.uploadedAtUtc, ackCount = record.ackCount, deviceCount = record.deviceCount,
                )
                check(outboxDao.replaceQueuedSingleTransfer(item.fileRecordId, item.errorMessage.orEmpty(), sent)) { "Outbox item was removed" }
                file.delete()
                sent
            } catch (e: CancellationException) {
                // A cancelled upload stays as a failure to retry while its owner is signed in; after a
                // session change its copy is discarded (ManualTransferSuspendAction case 2).
                withContext(NonCancellable) {
                    ManualTransferSuspendAction(e, authSession.userId.orEmpty(), this@FileRepository, item.fileRecordId, file).invoke(this)
                }
                throw e
            } catch (e: Exception) {
                // Stored as the Files screen reports it (FilesViewModel.reportSendFailure), so the Outbox row shows the same message.
                val message = item.originalFileName?.let { "Could not send $it. " }.orEmpty() + ApiErrors.classifyTransferError(e, ImportStatus.Upload).message
                outboxDao.getById(item.fileRecordId)?.let { outboxDao.upsert(it.copy(status = "failed", errorMessage = message)) }
                throw e
            } finally {
                uploadCoordinator.cancelTracker.forget(item.fileRecordId)
                _uploadProgress.value = _uploadProgress.value - item.fileRecordId
            }
        }

    /**
     * Brings [account]'s manual E2E state on this device up to date with the relay (device key
     * published, account key checked, device registered); the failure, such as a device still
     * waiting for approval, comes back in the result.
     */
    suspend fun syncDeviceSafely(account: Account): Result<ManualTransferE2eState> = runCatching {
        session.requireIdentity(account)
        manualE2e.loadState(manualE2e.openScope(false), true)
    }

    /**
     * A sync attempt of [RetryAttemptLambda]: [session]'s manual E2E state brought up to date
     * ([syncDeviceSafely]); a failure throws, named by [label] and [attempt], so the retry runs again.
     */
    override suspend fun syncAttempt(attempt: Int, label: String, session: Account) {
        syncDeviceSafely(session).onFailure { e ->
            if (e is CancellationException) throw e
            throw IOException("$label (attempt $attempt) failed: ${e.message}", e)
        }
    }

    /**
     * The Files state of the signed-in session read again: the outbox's delivery states, then the
     * inbox. With nobody signed in or sync paused nothing runs; a failed inbox read shows as the
     * files error and is not thrown, since the change that asked for the sync stands.
     */
    override suspend fun runSync() {
        if (!canSync()) return
        val snapshot = session.currentAuthSession()
        refreshOutbox(snapshot)
        try {
            refreshInbox(false, snapshot)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportFileIssue(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Marks sent files delivered once their device has acknowledged them, and shows the session's
     * transfer lists as stored (the inbox history clear, ManualTransferE2eCoroutine variant 5, ends
     * with this after dismissing the inbox rows).
     */
    suspend fun refreshOutbox(authSession: AuthSessionSnapshot) {
        for (item in outboxDao.getAll()) {
            if (item.status != "sent" || item.targetDeviceId == null) continue
            val response = api.getTransferStatus(item.fileRecordId, authSession)
            val ack = response.body()?.takeIf { response.isSuccessful }?.acks?.firstOrNull { it.deviceId == item.targetDeviceId } ?: continue
            outboxDao.upsert(item.copy(status = "delivered", ackCount = 1, deliveredAtUtc = ack.ackedAtUtc ?: Instant.now().toString()))
        }
        FileEntry2.ownerOf(authSession)?.let { owner -> incomingFiles.value = cachedFileDao.getInboxFiles(owner) }
    }

    /** Reads this device's inbox from the relay into the cache of the session's owner. */
    suspend fun refreshInbox(manual: Boolean, session: AuthSessionSnapshot) {
        val owner = FileEntry2.ownerOf(session) ?: throw ClipMismatchException()
        if (manual) busy.value = true
        try {
            val response = api.getInbox(session)
            val records = response.body()?.takeIf { response.isSuccessful } ?: throw IOException("Inbox could not be loaded (HTTP ${response.code()})")
            this.session.requireCurrentAuthSession(session)
            store.activate(owner)
            // Local state (downloaded copy, seen, dismissed) is kept for files already cached.
            val rows = records.map { dto ->
                val known = cachedFileDao.getById(dto.id, owner)
                CachedFile(
                    dto.id, dto.relativePath, dto.originalFileName, dto.size, dto.contentHash, dto.version, dto.uploadedAtUtc,
                    dto.isDeleted, dto.folderId, known?.isDownloaded ?: false, known?.localPath, known?.isNew ?: true,
                    known?.locallyDismissed ?: false, owner, session.deviceId,
                )
            }
            cachedFileDao.upsertAll(rows)
            incomingFiles.value = cachedFileDao.getInboxFiles(owner)
            errorMessage.value = null
        } catch (e: Exception) {
            if (manual) errorMessage.value = e.message
            throw e
        } finally {
            if (manual) busy.value = false
        }
    }

    suspend fun loadPendingDownloads(session: AuthSessionSnapshot): PendingDownloads {
        val owner = FileEntry2.ownerOf(session) ?: return PendingDownloads(emptyList(), emptyList())
        val received = cachedFileDao.getInboxFiles(owner)
        return PendingDownloads(received, received.filter { !it.isDownloaded })
    }

    /** Downloads one inbox file; true when it failed. */
    suspend fun downloadAndDecrypt(session: AuthSessionSnapshot, item: CachedFile, notifyProgress: (Int) -> Unit): Boolean =
        try {
            notifier.showFileReady(item.id, downloadFile(session, item, notifyProgress))
            false
        } catch (e: ClipMismatchException) {
            throw e
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            errorMessage.value = e.message
            true
        }

    /** The local copy of an inbox file, downloaded first when there is none. */
    suspend fun runIoBlock(fileId: String, owner: AuthSessionSnapshot): File {
        val scope = FileEntry2.ownerOf(owner) ?: throw ClipMismatchException()
        val file = cachedFileDao.getById(fileId, scope) ?: throw IOException("File not found")
        file.localPath?.let(::File)?.takeIf { file.isDownloaded && it.exists() }?.let { return it }
        return downloadFile(owner, file) {}
    }

    /**
     * Streams the file to a temporary copy, checks its length and SHA-256 against the record, moves
     * it into the downloads and tells the relay it was downloaded.
     */
    suspend fun downloadFile(authSession: AuthSessionSnapshot, file: CachedFile, onProgress: (Int) -> Unit): File {
        val owner = FileEntry2.ownerOf(authSession) ?: throw ClipMismatchException()
        session.requireCurrentAuthSession(authSession)
        val dir = File(store.downloadsDir, owner).apply { mkdirs() } // incoming/<session fingerprint>, where TransferNotifier.saveIncomingFile looks
        val target = File(dir, file.id + "_" + safeName(file.originalFileName))
        val temp = File(dir, ".${file.id}.part")
        try {
            val response = api.downloadFile(file.id, authSession)
            val body = response.body()?.takeIf { response.isSuccessful } ?: throw IOException("Download failed (HTTP ${response.code()})")
            // The record's size and hash are the wire file's: they are checked while it streams,
            // and the envelope opens it into the plain file (its length checked against the manifest).
            val hashing = HashingSource.sha256(body.source())
            var read = 0L
            val counted = object : ForwardingSource(hashing) {
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val n = super.read(sink, byteCount)
                    if (n > 0) {
                        read += n
                        if (file.size > 0) {
                            val percent = (read * 100 / file.size).toInt().coerceAtMost(100)
                            _downloadProgress.value = _downloadProgress.value + (file.id to percent)
                            onProgress(percent)
                        }
                    }
                    return n
                }
            }.buffer().asResponseBody(body.contentType(), body.contentLength())
            manualE2e.saveResponse(file.id, Response.success(counted, response.raw()), temp)
            if (read != file.size || (file.contentHash != null && !hashing.hash.hex().equals(file.contentHash, ignoreCase = true))) {
                throw IOException("The downloaded file does not match what was sent")
            }
            session.requireCurrentAuthSession(authSession)
            if (!temp.renameTo(target)) throw IOException("The downloaded file could not be stored")
            cachedFileDao.markDownloaded(file.id, target.absolutePath, owner)
            cachedFileDao.markSeen(file.id, owner)
            coroutineScope { ManualTransferSuspendAction(this@FileRepository, authSession, file.id, file.relativePath ?: file.originalFileName.orEmpty(), "downloaded").invoke(this) }
            incomingFiles.value = cachedFileDao.getInboxFiles(owner)
            return target
        } finally {
            temp.delete()
            _downloadProgress.value = _downloadProgress.value - file.id
        }
    }

    /** Removes an inbox file from this device: its local copy and its row in the list. */
    suspend fun deleteInboxFile(fileId: String, authSession: AuthSessionSnapshot) {
        val owner = FileEntry2.ownerOf(authSession) ?: throw ClipMismatchException()
        cachedFileDao.getById(fileId, owner)?.localPath?.let { File(it).delete() }
        cachedFileDao.markLocalCopyMissing(fileId, owner)
        cachedFileDao.markLocallyDismissed(fileId, owner)
        incomingFiles.value = cachedFileDao.getInboxFiles(owner)
    }

    val cacheMutex = Mutex()

    /**
     * Clears the cache of [owner]'s received files: their downloaded copies are deleted (also those of
     * dismissed rows) and the rows kept, to be downloaded again. Returns the bytes freed.
     */
    suspend fun syncCache(owner: String, authSession: AuthSessionSnapshot): CacheClearResult = withContext(Dispatchers.IO) {
        session.requireCurrentAuthSession(authSession)
        var removed = 0L
        for (path in cachedFileDao.getLocalPaths(owner)) {
            removed += deleteIncomingCacheFile(File(path))
        }
        cachedFileDao.getDownloadedFiles(owner).forEach { cachedFileDao.markLocalCopyMissing(it.id, owner) }
        incomingFiles.value = cachedFileDao.getInboxFiles(owner)
        CacheClearResult(removed)
    }

    private fun currentSessionOf(account: Account): AuthSessionSnapshot =
        session.currentAuthSession().takeIf { it.toSessionKey() == account } ?: throw ClipMismatchException()

    /** True while an upload or a download is running. */
    val status = combine(uploadQueue, downloadQueue) { up, down -> up.isNotEmpty() || down.isNotEmpty() }

    /** Outgoing files still to be sent: queued or failed. */
    val pending = outgoingFiles.map { items -> items.filter { it.status == "queued" || it.status == "failed" } }

    /** Outgoing files already sent. */
    val transferHistory = outgoingFiles.map { items -> items.filter { it.status != "queued" && it.status != "failed" } }

    /** Received files with a local copy on this device. */
    val downloads = incomingFiles.map { files -> files.filter { it.isDownloaded } }

    companion object {
        private val OCTET = "application/octet-stream".toMediaType()

        /** Deletes one received file's cached copy and returns its size (CaseFunction0 case 8). */
        internal fun deleteIncomingCacheFile(file: File): Long {
            // The length is read before deletion, so the size of the removed file is returned.
            // An absent file gives 0 and nothing is deleted.
            val length: Long = file.length()
            // Anything that exists but is not a regular file, such as a directory, is refused
            // rather than deleted.
            if (file.exists() && !file.isFile) throw IllegalStateException("Refusing non-file incoming cache entry")
            if (file.exists() && !file.delete()) throw IllegalStateException("Incoming cache deletion failed")
            return length
        }

        /**
         * Copies [source] (closed afterwards) into [outboxDir] under [id] and returns the queued row for
         * it, for the own device [targetDeviceId], not yet stored; a failed copy leaves no file behind.
         */
        internal fun outboxCopy(
            outboxDir: File, source: InputStream, name: String, targetDeviceId: String?, targetName: String?, sourceUri: String?,
            id: String = UUID.randomUUID().toString(),
        ): OutboxItem {
            val copy = File(outboxDir.apply { mkdirs() }, id)
            atomicCopyToFile(copy, source)
            val size = copy.length()
            val fileName = name.trim().ifEmpty { "file" }
            return OutboxItem(
                fileRecordId = id, relativePath = fileName, originalFileName = fileName, sizeBytes = size,
                uploadedAtUtc = Instant.now().toString(), ackCount = 0, deviceCount = 1, status = "queued", bundleId = null,
                targetDeviceId = targetDeviceId, targetRecipientUserId = null, localPath = copy.absolutePath, progressPercent = 0,
                errorMessage = null, targetDeviceName = targetName, deliveredAtUtc = null, sourceUri = sourceUri,
                locallyDismissed = false, expiresAtUtc = null, relayOutcome = "",
            )
        }

        private fun safeName(name: String?): String =
            name.orEmpty().replace(Regex("[/\\\\:\\u0000]"), "_").trim().ifEmpty { "file" }
    }
}
