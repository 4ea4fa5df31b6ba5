/*
 * Packs the arguments of several repository operations into four untyped slots and runs one of
 * them when invoked as a suspend block, chosen by an integer variant. Variants 0 and 1 hand the
 * work back to ManualTransferE2eRepository on IO, and the rest carry out cache downloads, outbox
 * cancellation and counting, share imports, contact key trust checks and state sync. Each variant
 * casts its slots to fixed types, so the constructor used must put each value in the slot that
 * variant reads. Most variants do their work while holding a mutex owned by the repository or
 * controller they were given, which orders them against other holders of that lock.
 */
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
     * Puts operationId in the second slot, the transfer in the third and clientBatchId in the
     * fourth, the order variant 1 reads them in.
     */
    constructor(
        repository: ManualTransferE2eRepository,
        transfer: ManualTransferDto,
        operationId: String?,
        clientBatchId: String?
    ) : this(1, repository, operationId, transfer, clientBatchId)

    /**
     * Puts contactId in the second slot and the expected identity in the fourth, and leaves the
     * third null, which is the layout variant 10 reads.
     */
    constructor(
        repository: ManualTransferE2eRepository,
        identity: SessionIdentity,
        contactId: String
    ) : this(10, repository, contactId, null, identity)

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, variant: Int) :
        this(variant, first, second, third, fourth)

    /**
     * Leaves the first two slots null, so it suits only variants that read just the third and
     * fourth slots: 2 to 7, 9 and the default branch.
     */
    constructor(third: Any?, fourth: Any?, variant: Int) : this(variant, null, null, third, fourth)

    /** The launch block form of that: `ManualTransferE2eCoroutine(third, fourth, null, variant)`. */
    constructor(third: Any?, fourth: Any?, continuation: kotlin.coroutines.Continuation<*>?, variant: Int) :
        this(variant, null, null, third, fourth)

    /**
     * Forwards the scope so that variants 6 and 9 can pass it on to the tasks they build.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? {
        return invokeSuspendCase(scope)
    }

    private suspend fun invokeSuspendCase(scope: CoroutineScope): Any? {
        // Any variant outside 0 to 10, negative ones included, falls through to applySyncRequest.
        // A slot holding the wrong type fails at its cast with a ClassCastException.
        return when (variant) {
            0 -> (first as ManualTransferE2eRepository).saveResponseOnIo(second as String, third as Response<ResponseBody>, fourth as File)
            1 -> (first as ManualTransferE2eRepository).processTransferOnIo(third as ManualTransferDto, second as String?, fourth as String?)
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



    /** Downloads every pending cached file and reports the ones that could not be fetched. */
    private suspend fun downloadPendingFiles(): Any? {
        // A null session, a missing account key, no active session or paused sync each give an
        // empty result, and in those cases no download is tried.
        val session = third as AuthSessionSnapshot?
        val repository = fourth as FileRepository
        val sessionStore = repository.sessionStore
        if (session == null) {
            return PendingDownloadResult(emptyList())
        }
        val userKey = SessionKeys.accountKey(session) ?: return PendingDownloadResult(emptyList())
        if (!sessionStore.hasActiveSession() || repository.isSyncPaused()) {
            return PendingDownloadResult(emptyList())
        }
        val failed = ArrayList<CachedFile>()
        for (fileId in repository.cachedFileDao.getPendingDownloadIds(userKey)) {
            // The session is checked again before each lookup and again after each download, so
            // the check also covers the time the download takes.
            sessionStore.requireCurrentAuthSession(session)
            // If the file id has no cached row, it is skipped and does not count as failed.
            val cached = withContext(Dispatchers.IO, CachedFileLookup(session, repository, fileId)) ?: continue
            val downloaded = try {
                repository.downloadToCache(fileId, session)
            } catch (e: CacheDownloadException) {
                // A CacheDownloadException skips the file without marking it failed. Only a null
                // download result can land a file in the failed list.
                continue
            }
            sessionStore.requireCurrentAuthSession(session)
            if (downloaded == null) {
                // A null result while sync is paused is not reported, so pausing mid-loop does not
                // turn the remaining files into failures.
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
        // Returns the failed ids alongside the failed records, in the order they were processed.
        return PendingDownloadResult(failed.map { it.id }, failed)
    }

    /** Requests cancellation of an outbox upload and drops the item when nothing is left to send. */
    private suspend fun cancelOutboxItem(): Any? {
        // Runs in two phases. The item is read once without the lock to ask the upload tracker for
        // cancellation, then read again under outboxMutex, because it may have changed in between.
        val repository = third as FileRepository
        val transferId = fourth as String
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
        // The tracker is asked only when the unlocked read saw "uploading". For any other status
        // cancelResult stays null and the decision is made under the lock.
        val cancelResult: CancelResult? = if (item.status == "uploading") {
            val tracker = repository.uploadCoordinator.cancelTracker
            synchronized(tracker.c) {
                @Suppress("UNCHECKED_CAST")
                val states = tracker.d as LinkedHashMap<String, UploadState>
                // With no entry the result is Inactive. Uploading or an earlier cancel request
                // becomes CancelRequested and is Accepted, and Committing is TooLate.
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
        repository.outboxMutex.withLock {
            if (!repository.canSync()) {
                return Unit
            }
            // The user key and the item are fetched again, so a user switch or a status change
            // since the first read is caught here.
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
            // If an Inactive tracker result meets a row that still reads "uploading", nothing is
            // deleted. For example, a "queued" item reaches this point with a null cancelResult
            // and is left to the cleanup policy.
            if (current.status != "uploading") {
                val localPath = current.localPath
                if (OutboxCleanupPolicy.decide(
                        current.status,
                        localPath != null && File(localPath).isFile,
                        current.errorMessage,
                        RelayOutcomes.parse(current.relayOutcome)
                    ) == CleanupDecision.Delete
                ) {
                    // The local file, the progress entry and the outbox row are removed together,
                    // all while the outbox lock is held.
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
        // With no account key it returns a zero result without taking the lock.
        val userKey = SessionKeys.accountKey(session) ?: return CacheSyncResult(0L)
        return repository.cacheMutex.withLock {
            repository.syncCache(userKey, session)
        }
    }

    private suspend fun clearTransfer(): Any? {
        val session = third as AuthSessionSnapshot
        val repository = fourth as FileRepository
        val userKey = SessionKeys.accountKey(session) ?: return Unit
        // The sync, the session check, dismissAll and the outbox refresh all run under one
        // cacheMutex hold, so a concurrent refreshCache cannot run between the sync and the
        // dismissal.
        repository.cacheMutex.withLock {
            repository.syncCache(userKey, session)
            repository.sessionStore.requireCurrentAuthSession(session)
            repository.cachedFileDao.dismissAll(userKey)
            repository.refreshOutbox(session)
        }
        return Unit
    }

    private suspend fun countPendingOutbox(scope: CoroutineScope): Any? {
        val session = third as AuthSessionSnapshot
        val repository = fourth as FileRepository
        // The session is checked inside the lock before anything is counted. A disabled sync, a
        // missing user key or a null task result each give 0.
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
            // A caller that was cancelled while waiting for the lock stops here before it runs the
            // session-gated check.
            currentCoroutineContext().ensureActive()
            try {
                store.sessionGate.runIfCurrent(session, StoreSessionCheck(store, session, 1)) as Boolean
            } catch (e: ClipMismatchException) {
                // The report is wrapped in runCatching, so a failure while reporting cannot
                // replace the false result.
                runCatching {
                    io.sentry.Sentry.configureScope(androidx.compose.ui.graphics.colorspace.a_2(27))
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
        // When the coordinator takes the target, every listed file is deleted after the task runs,
        // whether or not it is a regular file.
        if (coordinator.canHandle(target)) {
            coordinator.runFor(target, ImportTask(importer, request, 2))
            for (file in files) {
                file.delete()
            }
            return Unit
        }
        importer.transferStore.importRequest(request)
        // The fallback path imports the request first and then only those entries that are regular
        // files.
        for (file in files.filter { it.isFile }) {
            importer.transferStore.importFile(file)
        }
        return Unit
    }

    private suspend fun runImportBatch(scope: CoroutineScope): Any? {
        val importer = third as ShareImportRepository
        val batchId = fourth as String
        // Runs the batch under the importer's mutex and returns whatever the coordinator's runner
        // returns.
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
        // Each session-bound step is followed by verifySession, so the result is only built while
        // the session opened here is still the current one.
        val session = repository.openScope(false)
        // Fails with "manual_e2e_session_changed" when the opened session's identity differs from
        // the one passed in.
        ManualTransferCrypto.ensure("manual_e2e_session_changed", session.identity == expectedIdentity)
        repository.loadState(session, false)
        val keys = repository.fetchContactKeys(session, contactId)
        // The trust record is keyed by relay, own participant and contact participant, so the same
        // contact on another relay has its own record.
        val scope = ContactTrustScope(session.relay, session.participantId, keys.participantId)
        val loaded = repository.trust.load(scope)
        repository.verifySession(session)
        // A missing record becomes null, which leads to FirstUse. A found record is rewritten with
        // the fetched keys at its current version and must come back Updated or Unchanged.
        // ReviewRequired always throws.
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
        // An Active record must store the same key hash that was just fetched and then maps to
        // Verified or Tofu. A Changed record must have pending keys matching the fetched keys. Any
        // other status throws.
        val status = when (record?.status) {
            null -> ContactSecurityStatus.FirstUse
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
        // The new security code and new hash are filled in only when they need confirming: the
        // code for FirstUse or Changed, the hash only for Changed. A first contact yields
        // FirstUse, null stored code and hash, the fetched code, and version 0.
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
        // Everything runs under the controller's mutex, so the snapshot that is applied is also
        // the one published and posted.
        controller.mutex.withLock {
            val snapshot = controller.snapshotFor(request.key)
            controller.apply(snapshot)
            // check throws IllegalStateException if the controller's state is not this very
            // request instance after apply, and in that case nothing is published or posted.
            check(controller.state.value === request)
            controller.publish(snapshot, androidx.compose.foundation.contextmenu.c_2(request, 9))
            controller.host.post(snapshot.id, SyncStateUpdate(controller, 2))
        }
        return Unit
    }
}

