package com.pritabex.app.data.repository

import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import auth.SessionIdentity
import auth.SessionKeys
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.repository.ManualTransferE2eRepository.Prepared
import com.pritabex.app.data.repository.ManualTransferE2eRepository.Received
import com.pritabex.app.data.repository.ManualTransferE2eRepository.Sent
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import retrofit2.Response
import tasks.CoordinatedTask
import app.trust.ApiError
import trust.ContactTrustLoadStatus
import app.trust.ContactTrustScope
import trust.ContactTrustStatus
import trust.ContactTrustUpdateOutcome
import trust.ContactVerification
import app.trust.ManualTransferCrypto
import trust.TrustRecordUpdate
import util.RelayOutcomes

/**
 * One coroutine body shared by several repository operations; [variant] selects which one runs.
 */
class ManualTransferE2eCoroutine private constructor(
    private val variant: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?
) : suspend (CoroutineScope) -> Any? {

    /**
     * The arguments are stored out of call order: operationId goes in second, the transfer in
     * third and clientBatchId in fourth, which is how prepareTransfer reads them back.
     */
    constructor(
        repository: ManualTransferE2eRepository,
        transfer: ManualTransferDto,
        operationId: String?,
        clientBatchId: String?
    ) : this(1, repository, operationId, transfer, clientBatchId)

    /**
     * Third stays null because buildSecurityState reads only first, second and fourth.
     */
    constructor(
        repository: ManualTransferE2eRepository,
        identity: SessionIdentity,
        contactId: String
    ) : this(10, repository, contactId, null, identity)

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, variant: Int) :
        this(variant, first, second, third, fourth)

    /**
     * First and second stay null, so this form fits only the variants that read nothing but third
     * and fourth.
     */
    constructor(third: Any?, fourth: Any?, variant: Int) : this(variant, null, null, third, fourth)

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return invokeSuspendCase(scope)
    }

    private suspend fun invokeSuspendCase(scope: CoroutineScope): Any? {
        return when (variant) {
            0 -> downloadEnvelope()
            1 -> prepareTransfer()
            2 -> downloadPendingFiles()
            3 -> cancelOutboxItem()
            4 -> refreshCache()
            5 -> clearTransfer()
            6 -> countPendingOutbox(scope)
            7 -> runBackgroundCheck()
            8 -> importFiles()
            9 -> runImportBatch(scope)
            10 -> buildSecurityState()
            else -> applySyncRequest()
        }
    }

    /** Decrypts the downloaded transfer body into the target file. */
    private suspend fun downloadEnvelope(): Any? {
        val repository = first as ManualTransferE2eRepository
        val transferId = second as String
        val response = third as Response<*>
        val target = fourth as File
        val session = repository.openScope(false)
        repository.loadState(session, false)
        val envelope = repository.requireBody(
            repository.api.manualE2eEnvelope(transferId),
            session
        ) as ManualTransferKeyEnvelope
        val received = repository.receiveEnvelope(session, transferId, envelope, true) as Received
        // The response headers must name this exact envelope digest before anything is written to
        // the target file.
        ManualTransferCrypto.ensure(
            "manual_e2e_download_envelope_missing",
            response.isSuccessful &&
                response.headers()["X-PritaBex-Manual-E2E"] == "1" &&
                response.headers()["X-PritaBex-Manual-Envelope"] == envelope.admission.digest()
        )
        val body = response.body() as ResponseBody? ?: throw ApiError("manual_e2e_download_unavailable")
        // The key is unwrapped only after the envelope and headers pass, and the finally block
        // zeroes it whether decryption succeeds or fails.
        val contentKey = repository.unwrapManualTransferKey(session, envelope, repository.localKeySet(session))
        try {
            body.use {
                FileOutputStream(target).use { stream ->
                    ManualTransferCrypto.decryptStream(
                        body.byteStream(),
                        stream,
                        envelope,
                        contentKey,
                        ReleaseTask(repository, session, 1)
                    )
                    // Syncing to disk before the length check means a file that passes the check
                    // is already flushed.
                    stream.fd.sync()
                }
            }
            // A session that changed during the download throws here, and the catch then deletes
            // the finished file.
            repository.verifySession(session)
            // The decrypted size must equal the logical length in the accepted envelope, otherwise
            // the file is deleted.
            ManualTransferCrypto.ensure(
                "manual_e2e_native_commit_required",
                target.length() == received.logical.length
            )
        } catch (e: Throwable) {
            // A partially written file must not be left behind.
            target.delete()
            throw e
        } finally {
            contentKey.fill(0)
            body.close()
        }
        return Unit
    }

    /** Checks a transfer row against its stored envelope and fills in the decrypted metadata. */
    private suspend fun prepareTransfer(): Any? {
        val repository = first as ManualTransferE2eRepository
        val operationId = second as String?
        val transfer = third as ManualTransferDto
        val clientBatchId = fourth as String?
        val session = repository.openScope(false)
        val e2e = transfer.e2e
        // Rows without an e2e block are rebuilt from local inbox, sent and outbox state files.
        if (e2e == null) {
            val receivedFile = ManualTransferE2eRepository.stateFile(session, "inbox", transfer.id)
            val sentFile = ManualTransferE2eRepository.stateFile(session, "sent", transfer.id)
            val received = if (receivedFile.isFile) {
                repository.readJsonFile(receivedFile, Received::class.java) as Received?
            } else {
                null
            }
            val sent = if (sentFile.isFile) {
                repository.readJsonFile(sentFile, Sent::class.java) as Sent?
            } else {
                null
            }
            // An operation id recorded in the sent state wins over the one passed in.
            val operation = sent?.operation ?: operationId
            val preparedFile = operation?.let {
                File(session.directory, "outbox/${ManualTransferE2eRepository.hashString(it)}/state.json")
            }
            val prepared = if (preparedFile != null && preparedFile.isFile) {
                repository.readJsonFile(preparedFile, Prepared::class.java) as Prepared?
            } else {
                null
            }
            // Received state is preferred over prepared state for both envelope and logical
            // metadata.
            val envelope = received?.envelope ?: prepared?.envelope
            val logical = received?.logical ?: prepared?.logical
            // A row with a digest but no local envelope is accepted only in a terminal status, and
            // its note is cleared.
            if (transfer.e2eDigest != null && envelope == null) {
                ManualTransferCrypto.ensure(
                    "manual_e2e_terminal_state_unavailable",
                    setOf("withdrawn", "expired", "storage_lost", "legacy_unavailable").contains(transfer.status)
                )
                repository.verifySession(session)
                return transfer.copy(note = null)
            }
            if (transfer.e2eDigest != null) {
                val admission = envelope!!.admission
                val context = admission.context
                ManualTransferCrypto.ensure(
                    "manual_e2e_terminal_row_changed",
                    transfer.e2eDigest == admission.digest() &&
                        transfer.originalFileName == context.fileName &&
                        transfer.sizeBytes == admission.wireLength &&
                        transfer.contentHash?.lowercase() == admission.wireHash &&
                        (transfer.batchIndex ?: -1) == context.batchIndex &&
                        (clientBatchId == null || clientBatchId == context.clientBatchId) &&
                        (operationId == null || operationId == context.operationId) &&
                        (sent == null || sent.digest == admission.digest())
                )
            } else {
                // Rows without a digest are treated as legacy, and a legacy row still pending is
                // rejected.
                ManualTransferCrypto.ensure("manual_e2e_legacy_transfer_expired", transfer.status != "pending")
            }
            // Missing logical metadata is tolerated only for legacy rows.
            if (logical == null) {
                ManualTransferCrypto.ensure("manual_e2e_terminal_state_unavailable", transfer.e2eDigest == null)
                return transfer.copy(note = null)
            }
            repository.verifySession(session)
            // Here sizeBytes and contentHash become the plaintext values, while the wire values
            // were checked above.
            return transfer.copy(sizeBytes = logical.length, contentHash = logical.hash, note = logical.note)
        }
        val admission = e2e.admission
        val context = admission.context
        // The manifest is validated before any row field is compared with the admission context.
        e2e.validateManifest()
        ManualTransferCrypto.ensure(
            "manual_e2e_transfer_metadata_changed",
            transfer.e2eDigest == admission.digest() &&
                transfer.originalFileName == context.fileName &&
                transfer.sizeBytes == admission.wireLength &&
                transfer.contentHash?.lowercase() == admission.wireHash &&
                (transfer.batchIndex ?: -1) == context.batchIndex &&
                (clientBatchId == null || clientBatchId == context.clientBatchId) &&
                (operationId == null || operationId == context.operationId)
        )
        val account = session.participantId
        val deviceId = session.deviceId
        // Sender status needs both the account match and a device binding derived from owner,
        // account, device and operation id.
        val isSender = context.senderAccount == account &&
            context.senderDeviceBinding == ManualTransferCrypto.deviceBinding(
                session.relay,
                account,
                deviceId,
                context.operationId
            )
        // An explicit receiver device must match the row. Otherwise a receiver must be this
        // account and device, and a sender's row must carry no receiver device.
        ManualTransferCrypto.ensure(
            "manual_e2e_wrong_recipient",
            if (context.receiverDevice.isNotEmpty()) {
                transfer.receiverDeviceId == context.receiverDevice
            } else if (!isSender) {
                context.receiverAccount == account && transfer.receiverDeviceId == deviceId
            } else {
                transfer.receiverDeviceId.isEmpty()
            }
        )
        val logical = if (!isSender) {
            (repository.receiveEnvelope(session, transfer.id, e2e, true) as Received).logical
        } else {
            // The cast is to a non-null Prepared, so the sender path does not fall back the way
            // the legacy branch does.
            val prepared = repository.readJsonFile(
                File(session.directory, "outbox/${ManualTransferE2eRepository.hashString(context.operationId)}/state.json"),
                Prepared::class.java
            ) as Prepared
            ManualTransferCrypto.ensure(
                "manual_e2e_sent_row_changed",
                prepared.envelope.admission.digest() == admission.digest()
            )
            // Sent-row verification runs under a per-transfer lock keyed "sent:<id>".
            repository.withFileLock(
                session,
                "sent:${transfer.id}",
                SentTransferVerification(repository, session, transfer, context, admission, 0)
            )
            prepared.logical
        }
        // The session is checked last so no result is returned for a session that changed
        // meanwhile.
        repository.verifySession(session)
        return transfer.copy(sizeBytes = logical.length, contentHash = logical.hash, note = logical.note)
    }

    /** Downloads every pending cached file and reports the ones that could not be fetched. */
    private suspend fun downloadPendingFiles(): Any? {
        val session = third as AuthSessionSnapshot?
        val repository = fourth as FileRepository
        val sessionStore = repository.sessionStore
        if (session == null) {
            return PendingDownloadResult(emptyList())
        }
        val userKey = SessionKeys.accountKey(session) ?: return PendingDownloadResult(emptyList())
        // No session, no account key, no active session or paused sync all give an empty result.
        if (!sessionStore.hasActiveSession() || repository.isSyncPaused()) {
            return PendingDownloadResult(emptyList())
        }
        val failed = ArrayList<CachedFile>()
        for (fileId in repository.cachedFileDao.getPendingDownloadIds(userKey)) {
            // The session is rechecked before each file, so a change stops the loop by throwing.
            sessionStore.requireCurrentAuthSession(session)
            val cached = withContext(Dispatchers.IO, CachedFileLookup(session, repository, fileId)) ?: continue
            val downloaded = try {
                repository.downloadToCache(fileId, session)
            } catch (e: CacheDownloadException) {
                continue
            }
            sessionStore.requireCurrentAuthSession(session)
            // A null download counts as failed unless sync was paused in the meantime.
            if (downloaded == null) {
                if (!repository.isSyncPaused()) {
                    failed.add(cached)
                }
            } else {
                withContext(
                    Dispatchers.IO,
                    CachedFileCommit(
                        session,
                        repository,
                        cached,
                        downloaded,
                        androidx.compose.animation.core.f_2(18, repository, fileId)
                    )
                )
            }
        }
        return PendingDownloadResult(failed.map { it.id }, failed)
    }

    /** Requests cancellation of an outbox upload and drops the item when nothing is left to send. */
    private suspend fun cancelOutboxItem(): Any? {
        val repository = third as FileRepository
        val transferId = fourth as String
        // canSync is checked both here and again under outboxMutex.
        if (!repository.canSync()) {
            return Unit
        }
        val userKey = repository.transferStore.currentUserKey() ?: return Unit
        val item = repository.transferStore.withUser(
            userKey,
            OutboxItemLookup(repository, transferId, 1)
        ) as OutboxItem? ?: return Unit
        if (!repository.isPendingUpload(item)) {
            repository.transferStore.reconcile(item)
            return Unit
        }
        // For uploading items the cancel decision is made under the tracker lock. A repeated
        // request stays CancelRequested, a committing upload is TooLate, and an untracked one is
        // Inactive.
        val cancelResult: CancelResult? = if (item.status == "uploading") {
            val tracker = repository.uploadCoordinator.cancelTracker
            synchronized(tracker.c) {
                @Suppress("UNCHECKED_CAST")
                val states = tracker.d as LinkedHashMap<String, UploadState>
                when (states[transferId]) {
                    null -> CancelResult.Inactive
                    UploadState.Uploading, UploadState.CancelRequested -> {
                        states[transferId] = UploadState.CancelRequested
                        CancelResult.Accepted
                    }
                    UploadState.Committing -> CancelResult.TooLate
                }
            }
        } else {
            null
        }
        // The item is read again under outboxMutex because it can change between the first lookup
        // and taking the lock.
        repository.outboxMutex.withLock {
            if (!repository.canSync()) {
                return Unit
            }
            val currentKey = repository.transferStore.currentUserKey() ?: return Unit
            val current = repository.transferStore.withUser(
                currentKey,
                OutboxItemLookup(repository, transferId, 0)
            ) as OutboxItem? ?: return Unit
            if (!repository.isPendingUpload(current)) {
                repository.transferStore.reconcile(current)
                return Unit
            }
            // A running upload handles the cancellation itself.
            when (cancelResult) {
                CancelResult.Accepted, CancelResult.TooLate -> return Unit
                CancelResult.Inactive, null -> {}
            }
            // An uploading row with no tracked upload is left alone here.
            if (current.status != "uploading") {
                val localPath = current.localPath
                // The row is deleted only when the cleanup policy says so, and the local file and
                // progress go before the database row.
                if (OutboxCleanupPolicy.decide(
                        current.status,
                        localPath != null && File(localPath).isFile,
                        current.errorMessage,
                        RelayOutcomes.parse(current.relayOutcome)
                    ) == CleanupDecision.Delete
                ) {
                    current.localPath?.let { File(it).delete() }
                    repository.uploadProgress.clear(transferId)
                    repository.outboxDao.delete(transferId)
                }
            }
        }
        return Unit
    }

    private suspend fun refreshCache(): Any? {
        val session = third as AuthSessionSnapshot
        val repository = fourth as FileRepository
        val userKey = SessionKeys.accountKey(session) ?: return CacheSyncResult(0L)
        return repository.cacheMutex.withLock {
            repository.syncCache(userKey, session)
        }
    }

    private suspend fun clearTransfer(): Any? {
        val session = third as AuthSessionSnapshot
        val repository = fourth as FileRepository
        val userKey = SessionKeys.accountKey(session) ?: return Unit
        repository.cacheMutex.withLock {
            repository.syncCache(userKey, session)
            // The session is confirmed after the sync and before anything is dismissed.
            repository.sessionStore.requireCurrentAuthSession(session)
            repository.cachedFileDao.dismissAll(userKey)
            repository.refreshOutbox(session)
        }
        return Unit
    }

    private suspend fun countPendingOutbox(scope: CoroutineScope): Any? {
        val session = third as AuthSessionSnapshot
        val repository = fourth as FileRepository
        // The count is 0 when sync is off or the session has no user key.
        return repository.outboxMutex.withLock {
            repository.sessionStore.requireCurrentAuthSession(session)
            if (!repository.canSync()) {
                return@withLock 0
            }
            val userKey = repository.transferStore.userKeyFor(session) ?: return@withLock 0
            (repository.transferStore.withUser(userKey, OutboxSyncTask(repository, session, scope, 0)) as Int?) ?: 0
        }
    }

    private suspend fun runBackgroundCheck(): Any? {
        val store = third as TransferStore
        val session = fourth as AuthSessionSnapshot
        return store.mutex.withLock {
            // Cancellation is checked only after the lock is taken, so a cancelled caller does no
            // work under it.
            currentCoroutineContext().ensureActive()
            try {
                store.sessionGate.runIfCurrent(session, StoreSessionCheck(store, session, 1)) as Boolean
            } catch (e: ClipMismatchException) {
                runCatching {
                    io.sentry.k4_2.i(androidx.compose.ui.graphics.colorspace.a_2(27))
                }
                false
            }
        }
    }

    private suspend fun importFiles(): Any? {
        val importer = first as ShareImportRepository
        val target = second as ImportTarget
        @Suppress("UNCHECKED_CAST")
        val files = third as List<File>
        val request = fourth as ImportRequest
        val coordinator = importer.coordinator
        // Staged files are deleted only after the coordinator run returns, so an exception leaves
        // them in place.
        if (coordinator.canHandle(target)) {
            coordinator.runFor(target, ImportTask(importer, request, 2))
            for (file in files) {
                file.delete()
            }
            return Unit
        }
        importer.transferStore.importRequest(request)
        // Only files that still exist are imported.
        for (file in files.filter { it.isFile }) {
            importer.transferStore.importFile(file)
        }
        return Unit
    }

    private suspend fun runImportBatch(scope: CoroutineScope): Any? {
        val importer = third as ShareImportRepository
        val batchId = fourth as String
        return importer.mutex.withLock {
            val coordinator = importer.coordinator
            coordinator.runner.execute(
                CoordinatedTask(coordinator, ImportBatchTask(importer, batchId, scope))
            )
        }
    }

    /** Resolves how far a contact's keys can be trusted for a manual transfer. */
    private suspend fun buildSecurityState(): Any? {
        val repository = first as ManualTransferE2eRepository
        val contactId = second as String
        val expectedIdentity = fourth as SessionIdentity
        val session = repository.openScope(false)
        // The session must still belong to the identity the caller expected.
        ManualTransferCrypto.ensure("manual_e2e_session_changed", session.identity == expectedIdentity)
        repository.loadState(session, false)
        val keys = repository.fetchContactKeys(session, contactId)
        val scope = ContactTrustScope(session.ownerId, session.account, keys.participantId)
        val loaded = repository.trust.load(scope)
        repository.verifySession(session)
        // Missing gives FirstUse. Found must come with a record whose update ends Updated or
        // Unchanged. ReviewRequired always throws.
        val record = when (loaded.status) {
            ContactTrustLoadStatus.Missing -> null
            ContactTrustLoadStatus.Found -> {
                val existing = loaded.record
                    ?: throw ApiError("manual_e2e_contact_security_review_required")
                val version = existing.version
                val updated = repository.trust.update(scope, version, TrustRecordUpdate(0, version, keys))
                repository.verifySession(session)
                ManualTransferCrypto.ensure(
                    "manual_e2e_contact_security_review_required",
                    updated.outcome == ContactTrustUpdateOutcome.Updated ||
                        updated.outcome == ContactTrustUpdateOutcome.Unchanged
                )
                updated.record ?: throw ApiError("manual_e2e_contact_security_review_required")
            }
            ContactTrustLoadStatus.ReviewRequired -> throw ApiError("manual_e2e_contact_security_review_required")
        }
        val status = when (record?.status) {
            null -> ContactSecurityStatus.FirstUse
            // An active record is usable only if its stored keys hash equal to the freshly fetched
            // keys.
            ContactTrustStatus.Active -> {
                val current = record ?: throw ApiError("manual_e2e_contact_security_review_required")
                ManualTransferCrypto.ensure(
                    "manual_e2e_contact_security_review_required",
                    current.keys.hash().contentEquals(keys.hash())
                )
                if (current.verification == ContactVerification.Verified) {
                    ContactSecurityStatus.Verified
                } else {
                    ContactSecurityStatus.Tofu
                }
            }
            // A changed record must hold the fetched keys as its pending keys.
            ContactTrustStatus.Changed -> {
                val current = record ?: throw ApiError("manual_e2e_contact_security_review_required")
                ManualTransferCrypto.ensure(
                    "manual_e2e_contact_security_review_required",
                    current.pendingKeys?.hash()?.contentEquals(keys.hash()) == true
                )
                ContactSecurityStatus.Changed
            }
            else -> throw ApiError("manual_e2e_contact_security_review_required")
        }
        repository.verifySession(session)
        return ContactSecurityState(
            session.identity,
            contactId,
            keys.participantId,
            status,
            record?.keys?.securityCode(),
            if (status == ContactSecurityStatus.FirstUse || status == ContactSecurityStatus.Changed) {
                keys.securityCode()
            } else {
                null
            },
            record?.keys?.hash()?.let { ManualTransferCrypto.hex(it) },
            if (status == ContactSecurityStatus.Changed) ManualTransferCrypto.hex(keys.hash()) else null,
            record?.version ?: 0L
        )
    }

    private suspend fun applySyncRequest(): Any? {
        val controller = third as StateSyncController
        val request = fourth as SyncRequest
        controller.mutex.withLock {
            val snapshot = controller.snapshotFor(request.key)
            controller.apply(snapshot)
            // The published state must be the same instance as the request, otherwise check throws
            // and nothing is published.
            check(controller.state.value === request)
            controller.publish(snapshot, androidx.compose.foundation.contextmenu.c_2(request, 9))
            controller.host.post(snapshot.id, SyncStateUpdate(controller, 2))
        }
        return Unit
    }
}

/*
 * ManualTransferE2eRepository's members whose bodies are variants 1 and 0 above; they stand here,
 * outside the class, until this file compiles (nothing calls them yet).
 */
suspend fun ManualTransferE2eRepository.processTransfer(dto: ManualTransferDto, deviceId: String? = null, accountId: String? = null): Any? =
    withContext(Dispatchers.IO) { processTransferOnIo(dto, accountId, deviceId) }

/** Checks a listed transfer against its envelope or local state (prepareTransfer above). */
private suspend fun ManualTransferE2eRepository.processTransferOnIo(dto: ManualTransferDto, operationId: String?, clientBatchId: String?): Any? =
    kotlinx.coroutines.coroutineScope { ManualTransferE2eCoroutine(this@processTransferOnIo, dto, operationId, clientBatchId).invoke(this) }

suspend fun ManualTransferE2eRepository.saveResponse(key: String, response: Response<ResponseBody>, file: File) {
  withContext(Dispatchers.IO) { saveResponseOnIo(key, response, file) }
}

/** Decrypts a downloaded transfer body into [file] (downloadEnvelope above). */
private suspend fun ManualTransferE2eRepository.saveResponseOnIo(transferId: String, response: Response<ResponseBody>, file: File): Any? =
    kotlinx.coroutines.coroutineScope { ManualTransferE2eCoroutine(this@saveResponseOnIo, transferId, response, file, 0).invoke(this) }
