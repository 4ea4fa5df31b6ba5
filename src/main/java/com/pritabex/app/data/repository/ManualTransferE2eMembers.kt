package com.pritabex.app.data.repository

import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import app.trust.ContactTrustRecord
import app.trust.ContactTrustRepository
import app.trust.ContactTrustMutationResult
import app.trust.ContactTrustScope
import app.trust.ManualTransferCrypto
import app.trust.TrustCheck
import app.trust.TrustLevel
import auth.SessionKeys
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import java.io.File
import java.io.IOException
import java.util.WeakHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import mapping.toPublicKeySet
import trust.ContactTrustLoad
import trust.ContactTrustLoadStatus
import app.trust.LoadState

// What the variants of ManualTransferE2eCoroutine call on the files repository, its session store
// and the contact trust store, joined to the built members that do the work.

/**
 * The name the settings' cache clear (`SessionCleanupJob` mode 0) builds variant 4 by:
 * `UploadRequestBlock(session, repository, null, 4)`.
 */
typealias UploadRequestBlock = ManualTransferE2eCoroutine

/** The session store the files repository checks its sessions against. */
val FileRepository.sessionStore: EncryptedSessionStore get() = session

/** True while a signed-in session with an inbox scope is stored. */
fun EncryptedSessionStore.hasActiveSession(): Boolean =
    currentAuthSession().let { it.accessToken != null && FileEntry2.ownerOf(it) != null }

/** Runs [action] under the session lock while [expected] is still the current session. */
fun <T> EncryptedSessionStore.runIfCurrent(expected: AuthSessionSnapshot, action: () -> T): T =
    runIfCurrentAuthSession(expected, action)

/** True while the files sync is held (the files state's paused flag). */
fun FileRepository.isSyncPaused(): Boolean = pausedFlow.value

/** Transfers run only for a signed-in session while the sync is not held. */
fun FileRepository.canSync(): Boolean = session.hasActiveSession() && !isSyncPaused()

/** An outbox row still waiting to be sent, being sent, or failed and retryable. */
fun FileRepository.isPendingUpload(item: OutboxItem): Boolean =
    item.status == "queued" || item.status == "uploading" || item.status == "failed"

/**
 * Downloads the inbox file [fileId] of [session] into the cache; null when the download failed.
 * A row that is gone throws [CacheDownloadException].
 */
suspend fun FileRepository.downloadToCache(fileId: String, session: AuthSessionSnapshot): File? {
    val owner = SessionKeys.accountKey(session) ?: throw ClipMismatchException()
    val file = cachedFileDao.getById(fileId, owner) ?: throw CacheDownloadException(fileId)
    return try {
        downloadFile(session, file) {}
    } catch (e: ClipMismatchException) {
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        errorMessage.value = e.message
        null
    }
}

/** The inbox row of a file to download no longer exists. */
class CacheDownloadException(fileId: String) : IOException("Inbox file $fileId is no longer listed")

/** The files [failedIds] ([failed]) of a pending-download run that could not be fetched. */
data class PendingDownloadResult(val failedIds: List<String>, val failed: List<CachedFile> = emptyList())

/** The cache clear result under the name the cache refresh uses. */
typealias CacheSyncResult = CacheClearResult

/** Reads the inbox row [fileId] of [session] when it still waits for its download. */
class CachedFileLookup(
    private val session: AuthSessionSnapshot,
    private val repository: FileRepository,
    private val fileId: String,
) : suspend (CoroutineScope) -> CachedFile? {
    override suspend fun invoke(scope: CoroutineScope): CachedFile? {
        val owner = SessionKeys.accountKey(session) ?: return null
        return repository.cachedFileDao.getById(fileId, owner)?.takeIf { !it.isDownloaded }
    }
}

/**
 * Records the [downloaded] copy of [cached] for [session] (while it is still current), refreshes
 * the inbox list and hands the copy to [onCommitted].
 */
class CachedFileCommit(
    private val session: AuthSessionSnapshot,
    private val repository: FileRepository,
    private val cached: CachedFile,
    private val downloaded: File,
    private val onCommitted: (Any?) -> Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val owner = SessionKeys.accountKey(session) ?: throw ClipMismatchException()
        repository.session.requireCurrentAuthSession(session)
        repository.cachedFileDao.markDownloaded(cached.id, downloaded.absolutePath, owner)
        repository.incomingFiles.value = repository.cachedFileDao.getInboxFiles(owner)
        onCommitted(downloaded)
    }
}

/** Reads the outbox row [transferId] (kind 1 before the outbox lock is taken, kind 0 under it). */
class OutboxItemLookup(
    private val repository: FileRepository,
    private val transferId: String,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = repository.outboxDao.getById(transferId)
}

/** Counts [session]'s outbox rows still waiting to be sent (kind 0). */
class OutboxSyncTask(
    private val repository: FileRepository,
    private val session: AuthSessionSnapshot,
    private val scope: CoroutineScope,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        repository.session.requireCurrentAuthSession(session)
        return repository.outboxDao.getPending().size
    }
}

/** The outbox of the signed-in user as the transfer steps see it. */
class TransferStore(val repository: FileRepository) {
    /** The outbox lock. */
    val mutex: Mutex get() = repository.outboxMutex

    /** The session store a check runs under. */
    val sessionGate: EncryptedSessionStore get() = repository.session

    /** The owner scope of the signed-in session, or null when none is signed in. */
    fun currentUserKey(): String? =
        if (sessionGate.hasActiveSession()) FileEntry2.ownerOf(sessionGate.currentAuthSession()) else null

    /** The owner scope of [session] while it is still the current one. */
    fun userKeyFor(session: AuthSessionSnapshot): String? =
        sessionGate.currentIfMatches(session)?.let(FileEntry2::ownerOf)

    /** Runs [block] on the IO dispatcher while [userKey] is the signed-in user; null otherwise. */
    suspend fun withUser(userKey: String, block: suspend (CoroutineScope) -> Any?): Any? {
        if (currentUserKey() != userKey) return null
        val result = withContext(Dispatchers.IO) { block(this) }
        return result.takeIf { currentUserKey() == userKey }
    }

    /** A row that is no longer sent drops its upload progress and cancel request. */
    fun reconcile(item: OutboxItem) {
        repository.uploadProgress.clear(item.fileRecordId)
        repository.uploadCoordinator.cancelTracker.forget(item.fileRecordId)
    }
}

/** The outbox store of this repository. */
val FileRepository.transferStore: TransferStore get() = TransferStore(this)

/** Under [store]'s session: kind 1 tells whether any outbox row still waits to be sent. */
class StoreSessionCheck(
    private val store: TransferStore,
    private val session: AuthSessionSnapshot,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? =
        store.repository.outboxDao.getAllForSessionExit().any { store.repository.isPendingUpload(it) }
}

/** Where a tracked upload stands when its cancellation is asked for. */
enum class UploadState { Uploading, CancelRequested, Committing }

/** The answer to a cancel request. */
enum class CancelResult { Accepted, TooLate, Inactive }

/** The uploads in flight by outbox id, guarded by the lock [c]. */
class UploadCancelTracker {
    @JvmField val c = Any()
    @JvmField val d = LinkedHashMap<String, UploadState>()

    /** Marks [id] as uploading, or as committing once its last chunk is sent. */
    fun track(id: String, state: UploadState) = synchronized(c) { d[id] = state }

    /** True when the upload [id] was asked to stop. */
    fun isCancelRequested(id: String): Boolean = synchronized(c) { d[id] == UploadState.CancelRequested }

    fun forget(id: String) = synchronized(c) { d.remove(id) }
}

/** The repository's upload bookkeeping. */
class UploadCoordinator {
    val cancelTracker = UploadCancelTracker()
}

private val uploadCoordinators = WeakHashMap<FileRepository, UploadCoordinator>()

val FileRepository.uploadCoordinator: UploadCoordinator
    get() = synchronized(uploadCoordinators) { uploadCoordinators.getOrPut(this) { UploadCoordinator() } }

/** The per-item upload percentages the Files tab shows. */
class UploadProgress(private val progress: MutableStateFlow<Map<String, Int>>) {
    fun clear(id: String) = progress.update { it - id }
}

val FileRepository.uploadProgress: UploadProgress get() = UploadProgress(_uploadProgress)

/** Whether a cancelled or failed outbox row is deleted: the retry rule of [ApiErrors]. */
typealias OutboxCleanupPolicy = ApiErrors

typealias CleanupDecision = RetryAction

fun ApiErrors.decide(status: String, hasLocalCopy: Boolean, error: String?, relayOutcome: RelayOutcome): RetryAction =
    resolveRetryAction(status, hasLocalCopy, error, relayOutcome)

// The contact trust store as a manual transfer's security check reads it.

/** Loads the trust record of [scope]: a record that cannot be read needs a review. */
suspend fun ContactTrustRepository.load(scope: ContactTrustScope): ContactTrustLoad {
    val loaded = loadTrust(scope)
    val status = when (loaded.status) {
        LoadState.Missing -> ContactTrustLoadStatus.Missing
        LoadState.Ready -> ContactTrustLoadStatus.Found
        LoadState.Unavailable -> ContactTrustLoadStatus.ReviewRequired
    }
    return ContactTrustLoad(status, loaded.record)
}

/** Applies [block] to the record of [scope] if its revision is still [expectedRevision]. */
suspend fun ContactTrustRepository.update(
    scope: ContactTrustScope,
    expectedRevision: Long,
    block: (ContactTrustRecord) -> ContactTrustMutationResult,
): TrustCheck = updateTrust(scope, expectedRevision, block)

val TrustCheck.outcome get() = state

val ContactTrustRecord.version: Long get() = revision
val ContactTrustRecord.keys: ContactClipboardPublicKeySet get() = currentKeySet
val ContactTrustRecord.pendingKeys: ContactClipboardPublicKeySet? get() = candidateKeySet
val ContactTrustRecord.verification: TrustLevel get() = level

/** Fetches the key set of [participantId] from the relay; it must belong to that relay and participant. */
suspend fun ManualTransferE2eRepository.fetchContactKeys(scope: AccountDeviceScope, participantId: String): ContactClipboardPublicKeySet {
    val keySet = requireBody(api.getContactClipboardContactKeySet(participantId), scope).toPublicKeySet()
    ManualTransferCrypto.ensure(
        "manual_e2e_wrong_recipient",
        keySet.relayDomain == scope.relay && keySet.participantId == participantId)
    return keySet
}

/** How far a contact's keys are trusted for a manual transfer. */
enum class ContactSecurityStatus { FirstUse, Verified, Tofu, Changed }

/** A contact's security state for the send dialog: the codes to compare and the trust revision. */
data class ContactSecurityState(
    val identity: auth.SessionIdentity,
    val contactId: String,
    val participantId: String,
    val status: ContactSecurityStatus,
    val trustedCode: String?,
    val offeredCode: String?,
    val trustedKeysHash: String?,
    val offeredKeysHash: String?,
    val trustRevision: Long,
)
