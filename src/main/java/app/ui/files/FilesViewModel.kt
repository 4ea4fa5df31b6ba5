package app.ui.files

import app.clipboard.ActionSuspendLambda
import androidx.compose.runtime.mutableStateOf
import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import app.contacts.Contact
import app.join.AppHelpers.Companion.filterContacts
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.auth.ErrorMessages
import app.auth.sessionFingerprint
import app.auth.toSessionKey
import app.auth.validSession
import app.transfer.DeferredAction
import app.transfer.ForegroundLeases
import app.transfer.ForegroundTransferLease
import app.transfer.WorkScheduler
import app.trust.ApprovalCrypto
import app.util.TrackedRegistry
import app.ui.common.Messenger
import com.pritabex.app.R
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.ImportStatus
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.SecureShareImportStore
import com.pritabex.app.data.repository.ServiceSuccess
import com.pritabex.app.data.repository.ShareLinkRepository
import com.pritabex.app.data.repository.SyncSuccess
import com.pritabex.app.data.repository.ApiErrors
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sentry.Sentry
import java.io.IOException
import java.time.Instant
import java.util.UUID
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class FilesViewModel @Inject constructor(
    internal val fileRepository: FileRepository,
    internal val batchRepository: BatchRepository,
    internal val deviceRepository: DeviceRepository,
    internal val contactsRepository: ContactsRepository,
    @JvmField internal val tokenStore: EncryptedSessionStore,
    internal val ownFileApproval: FileApprovalRepository,
    internal val secureShareImportStore: SecureShareImportStore,
    internal val shareLinkRepository: ShareLinkRepository,
    @ApplicationContext @JvmField internal val appContext: Context,
) : ViewModel() {
    /**
     * Volatile so that a write from one thread is seen by reads on other threads without extra
     * locking.
     */
    @Volatile
    var cachedIdentity: Account? = null

    val status = fileRepository.status
    val devices = fileRepository.devices
    val pending = fileRepository.pending
    val downloads = fileRepository.downloads
    val busy = fileRepository.busy
    @JvmField val errorMessage = FlowCell(fileRepository.errorMessage)
    val incomingFiles = fileRepository.incomingFiles
    val outgoingFiles = fileRepository.outgoingFiles
    /** The Outbox as it stands now, kept while the screen lists it; a selection is looked up in it. */
    val outboxItems: StateFlow<List<OutboxItem>> = outgoingFiles.stateIn(viewModelScope, SharingStarted.WhileSubscribed(), emptyList())
    val transferHistory = fileRepository.transferHistory
    val storedFiles = fileRepository.incomingFiles

    val localDevicesView = deviceRepository.devices

    val authEpoch = tokenStore.epoch

    internal val contacts = MutableStateFlow<List<Any>>(emptyList())
    /**
     * The loading flag's value is ignored. It only makes the current contact list re-emit whenever
     * loading changes. Eagerly starts collection at construction, so a value exists before the
     * screen collects.
     */
    @JvmField val sharedLinks = FlowCell(contacts)

    val uploadQueue = fileRepository.uploadQueue
    val downloadQueue = fileRepository.downloadQueue

    internal val _refreshState = MutableStateFlow(false)
    val refreshState: StateFlow<Boolean> = _refreshState
    internal val _createdLink = MutableStateFlow<String?>(null)
    val createdLink: StateFlow<String?> = _createdLink
    internal val _enableInProgress = MutableStateFlow(false)
    val enableInProgress: StateFlow<Boolean> = _enableInProgress
    internal val _pendingLinkFileId = MutableStateFlow<String?>(null)
    val pendingLinkFileId: StateFlow<String?> = _pendingLinkFileId
    internal val _importResult = MutableStateFlow<String?>(null)
    val importResult: StateFlow<String?> = _importResult

    /** User-facing message shown by the screen. */
    internal val _syncFlow = MutableStateFlow<String?>(null)
    val syncFlow: StateFlow<String?> = _syncFlow
    internal val _linkInProgress = MutableStateFlow(false)
    val linkInProgress: StateFlow<Boolean> = _linkInProgress
    internal val _setupError = MutableStateFlow<String?>(null)
    val setupError: StateFlow<String?> = _setupError
    internal val _importInProgress = MutableStateFlow(false)
    val importInProgress: StateFlow<Boolean> = _importInProgress
    internal val _compatibilityWarning = MutableStateFlow<String?>(null)
    val compatibilityWarning: StateFlow<String?> = _compatibilityWarning
    internal val _revokeInProgress = MutableStateFlow(false)
    val revokeInProgress: StateFlow<Boolean> = _revokeInProgress
    internal val _errorReportMessage = MutableStateFlow<String?>(null)
    val errorReportMessage: StateFlow<String?> = _errorReportMessage
    internal val _pendingImports = MutableStateFlow<List<Any>>(emptyList())
    val pendingImports: StateFlow<List<Any>> = _pendingImports

    internal val shareLinkSummaries = MutableStateFlow<List<ShareLinkSummary>>(emptyList())
    /** Share link revocations held behind their undo snackbar, by link id. */
    val pendingRevocations = TrackedRegistry { }

    /** The share links without those whose revocation is held. */
    @Suppress("UNCHECKED_CAST")
    val visibleShareLinks = combine(shareLinkSummaries, pendingRevocations.heldKeys) { shares, held ->
        ShareLinkFilterLambda(1)(shares, held) as List<ShareLinkSummary>
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val _shareLinkToken = MutableStateFlow<String?>(null)
    val shareLinkToken: StateFlow<String?> = _shareLinkToken

    val pendingDeviceRequests = LinkedHashMap<Any, Any>()

    /** The token of the newest request for each key; a request whose token was replaced is stale. */
    val pendingActions = LinkedHashMap<String, Long>()
    private var lastToken = 0L

    /*
     * The states the merged FilesActionLambda cases write, under the names they use: the request
     * slots, the contact-files setup and share-link busy flags, the setup error and the
     * compatibility warning are the ones above; the rest are the contact-security states the
     * cases set and reset.
     */
    @JvmField val sessionStore: LinkedHashMap<String, Long> = pendingActions
    @JvmField val actionBusy = FlowCell(_enableInProgress)
    @JvmField val shareLinkBusy = FlowCell(_linkInProgress)
    @JvmField val tokenFlow = FlowCell(_setupError)
    @JvmField val warningFlow = FlowCell(_compatibilityWarning)
    @JvmField val lastAction = FlowCell<Any?>(MutableStateFlow(null))
    @JvmField val flagFlow = FlowCell<Any?>(MutableStateFlow(null))
    @JvmField val progressFlow = FlowCell<Any?>(MutableStateFlow(null))
    @JvmField val errorFlow = FlowCell<Any?>(MutableStateFlow(null))
    @JvmField val enabledFlow = FlowCell(MutableStateFlow(false))
    @JvmField val ownerState = FlowCell(MutableStateFlow(false))
    @JvmField val contactKeyFlag = FlowCell(MutableStateFlow(false))
    @JvmField val contactKeyState = FlowCell<Any?>(MutableStateFlow(null))
    @JvmField val ownFileItems = FlowCell<List<Any>>(MutableStateFlow(emptyList()))
    @JvmField val inboxItems = FlowCell<List<Any>>(MutableStateFlow(emptyList()))
    /** The same setup states under the names FilesStateAction writes them by. */
    @JvmField val refreshRequested = actionBusy
    @JvmField val enabled = enabledFlow
    @JvmField val ownerMode = ownerState
    /** The states FilesCallback's kinds reset: the send in progress, and the share-link and folder review flags. */
    internal val busyState: MutableStateFlow<Boolean> get() = _importInProgress
    internal val shareLinkState = MutableStateFlow(false)
    internal val folderFlow = MutableStateFlow(false)

    /**
     * Declared above init on purpose. Kotlin runs initializers in declaration order, so the
     * listener already exists when init registers it.
     */
    private val listener: () -> Unit = { refresh(false) }

    init {
        // Registered before the first refresh so that session changes during that refresh still
        // reach this view model. onCleared removes it.
        tokenStore.addListener(listener)
        refresh(true)
    }

    internal fun queryDisplayName(context: Context, uri: Uri): String? =
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val columnIndex = cursor.getColumnIndex("_display_name")
            // Null when the cursor is empty or the provider has no display-name column, which
            // getColumnIndex reports as -1. A null cursor from query also yields null, and use
            // always closes the cursor.
            if (cursor.moveToFirst() && columnIndex >= 0) cursor.getString(columnIndex) else null
        }

    internal fun isRequestCurrent(request: ActionScope): Boolean =
        tokenStore.runLocked { DeferredAction(23, this, request).invoke() as Boolean }

    /** Revokes a share link and drops it from the local list on success. */
    internal suspend fun revokeLink(id: String): Boolean {
        val error = shareLinkRepository.revokeShareLink(id).exceptionOrNull()
        if (error == null) {
            // The list only shrinks on success. After a failure it stays as it was and only the
            // message changes.
            shareLinkSummaries.value = shareLinkSummaries.value.filter { it.id != id }
            return true
        }
        _syncFlow.value = ErrorMessages.throwableErrorMessageOrDefault(
            appContext,
            error,
            "share_link_revoke",
            R.string.files_link_revoke_failed,
        )
        return false
    }

    /** Discards a secure-share import (a draft on the Files screen) and reloads the drafts left. */
    internal fun discardSecureShareImport(metadata: SecureShareImportMetadata) {
        // The first commit's BackgroundTaskLambda case 24: ActionSuspendLambda kind 3 on IO, then the drafts left.
        viewModelScope.launch { app.async.BackgroundTaskLambda(24, null, this@FilesViewModel, metadata).invokeSuspend(null) }
    }

    /** Hides the link at once; it is revoked when its undo snackbar ends without undo. */
    fun revokeShareLink(linkId: String) {
        // Scheduled by link id; undoRevokeShareLink undoes it by passing the same id.
        pendingRevocations.registerCommitter(linkId) {
            revokeLink(linkId)
            true
        }
    }

    fun undoRevokeShareLink(linkId: String) = pendingRevocations.unregisterCommitter(linkId)

    /** Revokes the link now if its revocation is still held. */
    fun commitRevokeShareLink(linkId: String) {
        viewModelScope.launch { pendingRevocations.removeCommitter(linkId) }
    }

    /** Revokes every link still held, when the screen leaves. */
    fun flushRevocations() {
        viewModelScope.launch { pendingRevocations.notifyCommitters() }
    }

    /**
     * Uploads [uri] as a share link valid for [ttlHours] and reloads the links list; the created
     * URL lands in [shareLinkToken], a failure in [syncFlow] (ShareLinkCreateLambda).
     */
    fun createShareLink(uri: Uri, fileName: String, ttlHours: Int = 24, maxDownloads: Int? = null) {
        val session = tokenStore.validSession() ?: return
        val account = session.toSessionKey()
        val request = getOrCreateRequest(account, "createLink", FilesActionLambda(this, 4)) ?: return
        linkNames[uri] = fileName
        viewModelScope.launch { publishShareLink(request, account, uri, ttlHours, maxDownloads, appContext) }
    }

    /**
     * Sends the picked files to [contact] through ShareContactsLambda: once the contact is still
     * listed, each file goes into the manual outbox as a batch of its own (FileRepository.devices2)
     * for ManualTransferWorker to send, and "N file(s) added to Outbox" shows.
     */
    fun sendFilesToContact(context: Context, uris: List<Uri>, contact: Contact) {
        val session = tokenStore.validSession() ?: return
        val account = session.toSessionKey()
        val request = claimRequest(account, "sendToContact", onAbort = { _importInProgress.value = true }) ?: return
        viewModelScope.launch { sendToContact(this, context, account, uris, ContactHolder(session, request), session, contact.id, contact.displayName) }
    }

    /**
     * The send itself, under [holder]'s request: ShareContactsLambda imports [uris] for [contactId];
     * its failure ends the request with a message, and the request is released either way.
     */
    internal suspend fun sendToContact(scope: CoroutineScope, context: Context, account: Account, uris: List<Uri>, holder: ContactHolder, session: AuthSessionSnapshot, contactId: String, recipient: String?) {
        val request = holder.request
        try {
            ShareContactsLambda(this, account, uris, scope, context, holder, contactId, session)()
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            // ShareContactsLambda's checks: the account changed, or the contact is no longer listed.
            finishRequest(request) { _syncFlow.value = e.message }
        } catch (e: Exception) {
            finishRequest(request) { reportSendFailure(e, ImportStatus.Source, recipient) }
        } finally {
            releaseRequest(request, FilesCallback(this, 13))
        }
    }

    /** Accepts every file contacts sent to this account; they land in the inbox, downloaded. */
    fun acceptContactTransfers() {
        viewModelScope.launch {
            try {
                val accepted = batchRepository.batches.acceptContactTransfers()
                refresh(false)
                _importResult.value = accepted.lastOrNull()?.name
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _syncFlow.value = ErrorMessages.throwableErrorMessage(appContext, e, "accept_contact_transfers")
            }
        }
    }

    /** The contact file offers waiting for this account (transfers/contact-offers), listed on the Files tab. */
    internal val contactOffers = MutableStateFlow<List<com.pritabex.app.data.model.ManualTransferDto>>(emptyList())

    /**
     * Accepts (kind 0) or declines (any other kind) one contact offer through ImportActionLambda
     * under the "contactOffer" slot: accepting holds the flag its follow-up FilesActionLambda 20
     * clears, declining the one FilesCallback 5 clears; the files and offers are listed again after.
     */
    internal fun respondToContactOffer(offer: com.pritabex.app.data.model.ManualTransferDto, kind: Int) {
        val owner = tokenStore.currentIdentity() ?: return
        val request = claimRequest(owner, "contactOffer", onAbort = { if (kind == 0) _linkInProgress.value = true else folderFlow.value = true }) ?: return
        viewModelScope.launch {
            ImportActionLambda(kind, offer, request, this@FilesViewModel)(this)
            refresh(false)
        }
    }

    /** Refreshes the file list; failures other than cancellation are ignored. */
    internal suspend fun refreshFilesQuietly() {
        try {
            fileRepository.refreshDevices()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    internal fun finishRequest(request: ActionScope, onDone: () -> Unit) {
        tokenStore.runLocked(RemovePendingAction(this, request, onDone, 1))
    }

    internal suspend fun runSuspendAction(request: ActionScope, action: (Account) -> Unit): Any? =
        tokenStore.withCurrentSession { account -> if (account == request.account) action(account) }

    /** Claims a request slot under the token store lock; null when it could not be claimed. */
    private fun claimRequest(
        identity: Account,
        tag: String,
        force: Boolean = false,
        onAbort: () -> Unit = {},
    ): ActionScope? =
        tokenStore.runLocked {
            // A request already running under this key is kept unless [force] replaces it; the
            // slot is only claimed for the signed-in identity. onAbort marks the claimed start.
            if (!tokenStore.isIdentityCurrent(identity) || !force && tag in pendingActions) return@runLocked null
            val request = ActionScope(tag, ++lastToken, identity)
            pendingActions[tag] = request.token
            onAbort()
            request
        }

    fun enableContactFiles(
        identity: Account,
        displayName: String? = null,
        userInitiated: Boolean = false,
        force: Boolean = false,
        retry: Boolean = false,
    ) {
        // A null claim means no slot was obtained, and nothing is launched.
        val request = claimRequest(
            identity,
            "enableContactFiles",
            onAbort = SwipeDeleteBackground(userInitiated, this, 0),
        ) ?: return
        // SyncRetryCoroutine runs the security check (SecurityCheckSuspend): an open repair or
        // waiting devices are shown, else the keys are synced; a failure shows the own-keys problem.
        viewModelScope.launch {
            SyncRetryCoroutine(this@FilesViewModel, request, identity, java.util.UUID.randomUUID().toString(), force, retry, userInitiated).run()
        }
    }

    /** The account whose contact files setup last succeeded; keys are replaced only for it. */
    @Volatile
    internal var setupOwner: Account? = null

    /** Claims [tag]'s slot as [claimRequest] does, replacing a running one when [force] is set (FileDownloadAction). */
    internal fun claimRequestFor(identity: Account, tag: String, force: Boolean, onStart: () -> Any?): ActionScope? =
        claimRequest(identity, tag, force) { onStart() }

    /** The contact identity repair offered for review (SecurityCheckSuspend's open repair; `ReviewActionCallback`). */
    internal val reviewState = MutableStateFlow<com.pritabex.app.data.repository.FileEntry?>(null)

    /** The pending dismissal of [reviewState]'s review, cancelled when a review is shown again. */
    @Volatile
    internal var reviewDismissal: kotlinx.coroutines.Job = kotlinx.coroutines.Job().apply { complete() }

    /** The own-file approval a keys-differ refusal answered, and the flag it raises (ContactSyncLambda case 13). */
    @Volatile
    internal var refusedRequest: Any? = null
    internal val keysDiffer = MutableStateFlow(false)

    /** The share-link handoff now open; a finished one clears it only while it is still this one (`app.transfer.DeferredAction` kind 18). */
    internal val activeGate = java.util.concurrent.atomic.AtomicReference<LaunchGate?>(null)

    /** The last good result a load gave; a failed load keeps it (`app.transfer.DeferredAction` kind 25). */
    internal val cachedResult = MutableStateFlow<Any?>(null)

    /** The remote folder's entries (`app.transfer.DeferredAction` kind 26). */
    internal val remoteFiles = MutableStateFlow<List<com.pritabex.app.data.model.BrowseEntry>>(emptyList())

    /**
     * Replaces this account's own file keys: a new key set is prepared against the published
     * revision and epoch, the published one is reset, and the new one published and committed.
     * Does what the excluded ReplaceKeysButton's confirm (app/transfer/DeferredAction.kt case 20)
     * does, through ContactClipboardKeyStore.rotateKeys and ContactClipboardKeyRepository.
     */
    fun replaceOwnFileKeys() {
        val owner = tokenStore.currentIdentity()
        if (owner == null) {
            _syncFlow.value = appContext.getString(R.string.files_setup_not_signed_in)
            return
        }
        // Only after setup was verified for this same owner; otherwise nothing happens.
        if (setupOwner != owner) return
        if (tokenStore.runLocked(FilesActionLambda(this, 10)) as Boolean) {
            _syncFlow.value = appContext.getString(R.string.files_setup_still_checking)
            return
        }
        val request = getOrCreateRequest(owner, "enableContactFiles", FilesActionLambda(this, 8)) ?: return
        viewModelScope.launch {
            try {
                val e2e = fileRepository.manualE2e
                val published = fileRepository.api.getContactClipboardOwnKeySet(peek = true, session = owner).body()
                val relay = ApprovalCrypto.canonicalOrigin(tokenStore.serverUrl.orEmpty())
                val outcome = if (published == null) {
                    null
                } else {
                    e2e.custody.rotateKeys(relay, published.participantId, published.directoryRevision, published.grantEpoch, true)
                    e2e.security.reconcileOwnKeySet(owner, null)
                }
                if (outcome !is ServiceSuccess<*>) {
                    finishRequest(request) { _syncFlow.value = appContext.getString(R.string.files_own_keys_replace_failed) }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                finishRequest(request) { _syncFlow.value = appContext.getString(R.string.files_own_keys_replace_failed) }
            } finally {
                releaseRequest(request) { FilesActionLambda(this@FilesViewModel, 23).invoke() }
            }
        }
    }

    fun refresh(isManual: Boolean) {
        // A failure while reading the identity is treated the same as being signed out.
        val identity = runCatching { tokenStore.currentIdentity() }.getOrNull()
        val request = if (identity != null) {
            claimRequest(identity, "refresh", force = true, onAbort = { _refreshState.value = isManual })
        } else {
            null
        }
        // Launched even with no identity, and then the request is null as well.
        viewModelScope.launch { refreshFiles(isManual, identity, request) }
    }

    private suspend fun refreshFiles(force: Boolean, account: Account?, scope: ActionScope?) {
        try {
            // These run in order. If one throws, the later refreshes and the publish are skipped,
            // but the finally still runs.
            val session = tokenStore.runLocked(ConnectionLookup(this, account, 0)) as AuthSessionSnapshot? ?: return
            // The secure-share drafts, listed as discardSecureShareImport reloads them.
            _pendingImports.value = withContext(Dispatchers.IO) { secureShareImportStore.listAllMetadata() }
            fileRepository.refreshInbox(force, session)
            fileRepository.refreshOutbox(session)
            deviceRepository.refreshDevices(session)
            fileRepository.refreshDevices()
            // The contacts files can be sent to; a failed contacts refresh keeps the last list.
            (contactsRepository.refreshContacts(Instant.now().toString()) as? SyncSuccess)?.let { contacts.value = it.snapshot.contacts }
            // The contact file offers waiting here; a failed listing keeps the last ones.
            fileRepository.api.getContactTransferOffers().takeIf { it.isSuccessful }?.body()?.let { contactOffers.value = it }
            val recent = shareLinkRepository.listShareLinks(50, account!!).getOrDefault(emptyList())
            // With no scope, the refresh still happens but no result is published.
            if (scope != null) {
                finishRequest(scope) { shareLinkSummaries.value = recent }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A manual refresh that is still the current one shows the failure.
            if (force && scope != null) {
                finishRequest(scope) { _syncFlow.value = ErrorMessages.throwableErrorMessage(appContext, e, "refresh_files") }
            }
        } finally {
            if (scope != null) {
                releaseRequest(scope) { _refreshState.value = false }
            }
        }
    }

    fun showSentryError(message: String?, code: String?, report: Boolean) {
        _setupError.value = message
        _syncFlow.value = message
        // This code is shown to the user but never reported.
        if (report && code != "enable_manual_e2e_device_approval_required") {
            // Error reporting must never break the caller.
            try {
                Sentry.withScope(ErrorReportAction(code, 18))
            } catch (e: Exception) {
            }
        }
    }

    /** The downloads of received files that FileClickHandler queues and cancels. */
    internal val taskQueue = FileTaskQueue(this)

    /** Downloads a queued received file while the session it was queued under is still the valid one. */
    internal suspend fun download(task: BackgroundTask.Download) {
        val session = tokenStore.validSession()
        if (session == null || session.sessionFingerprint() != task.sessionFingerprint) return
        try {
            fileRepository.runIoBlock(task.requestId, session)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _syncFlow.value = ErrorMessages.throwableErrorMessage(appContext, e, "download_file")
        }
    }

    /** Claims the request slot [tag] for [identity], as a download's cancel does. */
    fun beginAction(identity: Account, tag: String): ActionScope? = claimRequest(identity, tag)

    /** [showSentryError] under the name FilesCallback calls it by. */
    fun handleSentryError(message: String?, code: String?, report: Boolean) = showSentryError(message, code, report)

    fun showError(message: String) {
        _syncFlow.value = message
    }

    /** Shows a plain notice (no error report), as the snackbar's message. */
    fun showMessage(message: String) {
        _syncFlow.value = message
    }

    /** Classifies a send failure, stores the raw and localized messages, and flags manual-E2E repair codes. */
    fun reportSendFailure(error: Throwable?, httpStatus: ImportStatus?, recipient: String?) {
        val failure = ApiErrors.classifyTransferError(error ?: Exception(), httpStatus ?: ImportStatus.Upload)
        val prefix = if (recipient != null) "Could not send $recipient. " else null
        // With recipient "r1" and message "Timeout", this gives "Could not send r1. Timeout". With
        // no recipient it is just "Timeout".
        val rawMessage = (prefix ?: "") + failure.message
        _errorReportMessage.value = rawMessage
        val text = ApiErrors.localizeErrorMessage(appContext, rawMessage)
        // Capture group 1 of the first match, or null when nothing matches.
        val code = ApiErrors.ErrorCodeRegex.find(rawMessage)?.groupValues?.get(1)
        // Cleared for any other code, including null, so an earlier warning does not stay after an
        // unrelated failure.
        _compatibilityWarning.value = if (code in ApiErrors.ManualE2eRecoverableCodes) text else null
        _syncFlow.value = text
    }

    fun currentIdentity(): Account? = tokenStore.currentIdentity()

    /** Binds [fileId] to the current valid session, or null when the session does not match [ownerScope]. */
    /** What a received file is exported under (save as): its identity in the current session, null when [ownerScope] is not the current one. */
    fun exportActionFor(fileId: String, ownerScope: String): FileExportAction? = fileIdentityFor(fileId, ownerScope)

    fun fileIdentityFor(fileId: String, ownerScope: String): BoundFileIdentity? {
        val snapshot = tokenStore.validSession()
        if (snapshot == null || snapshot.sessionFingerprint() != ownerScope) return null
        return BoundFileIdentity(fileId, snapshot)
    }

    fun openFile(
        fileId: String,
        ownerAuthority: String?,
        appContext: Context?,
        foregroundFileName: String,
        onComplete: (java.io.File?) -> Unit,
    ) {
        val snapshot = tokenStore.validSession()
        // With a null ownerAuthority only a valid session is needed. Because && binds tighter than
        // ||, the fingerprint is compared only when an authority is given.
        if (snapshot == null || ownerAuthority != null && snapshot.sessionFingerprint() != ownerAuthority) return
        // Only the application context reaches the job, so a shorter-lived context passed in is
        // not kept alive by it.
        val context = appContext?.applicationContext
        viewModelScope.launch {
            val lease = Ref.ObjectRef<ForegroundTransferLease?>()
            try {
                fileFetchCoroutine(this@FilesViewModel, snapshot, context, lease, foregroundFileName, fileId, onComplete)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _syncFlow.value = ErrorMessages.throwableErrorMessage(this@FilesViewModel.appContext, e, "open_file")
                onComplete(null)
            } finally {
                lease.element?.let { ForegroundLeases.releaseLease(context!!, it) }
            }
        }
    }

    /**
     * Sends the picked files to the own device [deviceId] through StageSharedFiles: one file is
     * copied into the outbox and uploaded under a foreground lease, several are staged in the
     * outbox together for ManualTransferWorker; its outcome or the failure is shown.
     */
    fun importFiles(context: Context, uris: List<Uri>, deviceId: String) {
        val session = tokenStore.validSession() ?: return
        val account = session.toSessionKey()
        val request = claimRequest(account, "send", onAbort = { _importInProgress.value = true }) ?: return
        viewModelScope.launch {
            // The step the import reached and the single file's name, as StageSharedFiles writes them.
            val phase = Ref.ObjectRef<ImportStatus>()
            val name = Ref.ObjectRef<String>()
            try {
                StageSharedFiles(this@FilesViewModel, account, context, uris, phase, deviceId, this, name, ContactHolder(session, request), session)()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure before the stream opened is a source failure.
                finishRequest(request) { reportSendFailure(e, phase.element ?: ImportStatus.Source, name.element) }
            } finally {
                releaseRequest(request, FilesCallback(this@FilesViewModel, 13))
            }
        }
    }

    /** Sends a failed outgoing file again from its outbox copy. */
    fun retryTransfer(item: OutboxItem) {
        viewModelScope.launch {
            fileRepository.retry(item.fileRecordId).onFailure { e ->
                if (e is CancellationException) throw e
                reportSendFailure(e, ImportStatus.Upload, item.originalFileName)
            }
        }
    }

    /** Sends every failed outgoing file again. */
    fun retryFailed() {
        viewModelScope.launch {
            for (item in fileRepository.outboxDao.getAll().filter { it.status == "failed" }) {
                fileRepository.retry(item.fileRecordId).onFailure { e ->
                    if (e is CancellationException) throw e
                    reportSendFailure(e, ImportStatus.Upload, item.originalFileName)
                }
            }
        }
    }

    /** Removes an outgoing file and its outbox copy, then runs [onDone]. */
    fun deleteTransfer(item: OutboxItem, onDone: () -> Unit) {
        viewModelScope.launch {
            fileRepository.deleteOutboxItem(item.fileRecordId)
            onDone()
        }
    }

    /**
     * Hides the finished outgoing files from the Outbox through [ClearHistoryAction] for the Outbox
     * tab (kind 1) under the signed-in account; the Outbox asks no confirmation, so the action's
     * dialog and pending states are fresh ones.
     */
    fun clearCompleted() {
        val owner = tokenStore.currentIdentity() ?: return
        ClearHistoryAction(this, FileHistoryClearIntent(1, owner), 1, mutableStateOf<Any?>(null), mutableStateOf<Any?>(null)).invoke()
    }

    /** Removes a received file from this device: its local copy and its Inbox row. */
    fun deleteReceived(file: CachedFile) {
        val session = tokenStore.validSession() ?: return
        if (file.ownerScope != session.sessionFingerprint()) return
        viewModelScope.launch {
            try {
                // The first commit's BackgroundTaskLambda case 23 deletes it.
                app.async.BackgroundTaskLambda(23, this@FilesViewModel, file.id, session).invokeSuspend(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _syncFlow.value = ErrorMessages.throwableErrorMessage(appContext, e, "delete_inbox_file")
            }
        }
    }

    internal suspend fun copyToUri(target: BoundFileIdentity, context: Context, uri: Uri, source: java.io.File) {
        // The session is checked before the destination is opened and again before every
        // chunk.
        tokenStore.requireCurrentAuthSession(target.account)
        // A null stream from openOutputStream becomes an IOException.
        val stream = tokenStore.runIfCurrentAuthSession(target.account) {
            DeferredAction(27, context, uri).invoke() as java.io.OutputStream?
        } ?: throw IOException("Could not open destination")
        stream.use { os ->
            source.inputStream().use { stream ->
                val buffer = ByteArray(8192)
                while (true) {
                    // A cancelled coroutine or a changed session stops the copy between
                    // 8192-byte chunks, leaving the chunks written so far in place.
                    coroutineContext.ensureActive()
                    tokenStore.requireCurrentAuthSession(target.account)
                    val bytesRead = stream.read(buffer)
                    // A negative count marks end of file; an empty source writes nothing.
                    if (bytesRead < 0)
                        break
                    tokenStore.runIfCurrentAuthSession(target.account) {
                        // Writes only bytesRead bytes since the last read can fill part of
                        // the buffer, e.g. a 20000-byte file goes as 8192, 8192, 3616.
                        os.write(buffer, 0, bytesRead)
                    }
                }
            }
        }
    }

    /** Passes an upload's percent to the foreground lease it runs under. */
    fun onUploadProgress(lease: Ref.ObjectRef<ForegroundTransferLease?>, context: Context, percent: Int) {
        lease.element?.let { ForegroundLeases.releaseLeaseFrom(context, tokenStore, it, percent) }
    }

    fun enableFilesForCurrentUser() {
        val identity = tokenStore.currentIdentity()
        if (identity == null) {
            _syncFlow.value = appContext.getString(R.string.files_setup_not_signed_in)
            return
        }
        // True from the locked check means setup is still being checked. The user is told so, and
        // no second enable is started.
        if (tokenStore.runLocked(FilesActionLambda(this, 10)) as Boolean) {
            _syncFlow.value = appContext.getString(R.string.files_setup_still_checking)
            return
        }
        enableContactFiles(identity)
    }

    fun releaseRequest(request: ActionScope?, onDone: (() -> Unit)?) {
        tokenStore.runLocked(RemovePendingAction(this, request ?: return, onDone ?: {}, 0))
    }

    fun isOwner(owner: Account): Boolean {
        return tokenStore.isIdentityCurrent(owner)
    }

    /** The names share links are made under, by source, until the link's upload takes them. */
    private val linkNames = java.util.concurrent.ConcurrentHashMap<Uri, String>()

    /** The name a share link for [uri] is uploaded under: the one its caller gave, else the source's display name. */
    internal fun recipientForUpload(scope: kotlinx.coroutines.CoroutineScope, context: Context, uri: Uri, account: Account): String =
        linkNames.remove(uri) ?: queryDisplayName(context, uri) ?: uri.lastPathSegment ?: "file"

    internal fun shareLinkFailure(error: Throwable) {
        _syncFlow.value = ErrorMessages.throwableErrorMessageOrDefault(appContext, error, "share_link_create", R.string.files_link_create_failed)
    }

    internal fun shareLinkCreated(created: com.pritabex.app.data.repository.ShareLinkRequest, session: Account) {
        _shareLinkToken.value = created.url
    }

    internal fun shareLinksLoaded(links: Result<List<ShareLinkSummary>>) {
        shareLinkSummaries.value = links.getOrDefault(shareLinkSummaries.value)
    }

    /** Claims a request slot for [identity] under [tag] as claimRequest does; [onAbort] runs when it is claimed. */
    fun getOrCreateRequest(identity: Account, tag: String, onAbort: (() -> Any?)? = null): ActionScope? =
        claimRequest(identity, tag, onAbort = { onAbort?.invoke() })

    /** Releases [request]'s slot and applies [update] when it still held it (`app.async.SuspendAction` kind 12). */
    fun updateItem(request: ActionScope, update: (FilesViewModel) -> Unit) {
        releaseRequest(request) { update(this) }
    }

    companion object {
        /** Runs [block] when [request] belongs to the signed-in account (`app.async.SuspendAction` kind 12). */
        suspend fun runAction(owner: FilesViewModel, request: ActionScope, block: suspend (CoroutineScope) -> Unit) {
            if (owner.isOwner(request.account)) coroutineScope { block(this) }
        }

        /** Reports a failed action through [onFailure] while [request] is still current. */
        fun handleFailure(owner: FilesViewModel, request: ActionScope, onFailure: () -> Unit) {
            owner.finishRequest(request, onFailure)
        }

        /** Runs [action] while [request] is still the view model's current one. */
        internal fun launchAction(owner: FilesViewModel, request: ActionScope, action: () -> Unit) = owner.finishRequest(request, action)

        /**
         * [getOrCreateRequest] as the merged lambdas call it: [defaults] holds Kotlin's mask of the
         * parameters left to their default (8: [onAbort]); force is always left false.
         */
        @JvmStatic
        fun getOrCreateRequest(owner: FilesViewModel, identity: Account, tag: String, onAbort: (() -> Any?)?, defaults: Int): ActionScope? =
            owner.getOrCreateRequest(identity, tag, if (defaults and 8 != 0) null else onAbort)
    }

    /** The file identity of a received file under the current session, as [fileIdentityFor] binds it. */
    fun getFileIdentity(fileId: String, ownerScope: String): BoundFileIdentity? = fileIdentityFor(fileId, ownerScope)

    /** Clears the message shown on the Files tab (the last action's and the last refresh's). */
    fun dismissMessage() {
        _syncFlow.value = null
        errorMessage.value = null
    }

    /** The outgoing file whose details the screen shows, chosen on the Outbox tab. */
    internal val _selectedTransfer = MutableStateFlow<OutboxItem?>(null)
    val selectedTransfer: StateFlow<OutboxItem?> = _selectedTransfer

    fun selectTransfer(item: OutboxItem) {
        _selectedTransfer.value = item
    }

    /** Opens a received file (downloaded first when needed) through [messenger], then runs [onDone]. */
    fun openFile(file: CachedFile, messenger: Messenger, onDone: () -> Unit) {
        val name = file.originalFileName ?: file.relativePath ?: appContext.getString(R.string.files_unknown)
        openFile(file.id, file.ownerScope.ifEmpty { null }, appContext, name) { opened ->
            if (opened != null) messenger.open(opened) else syncFlow.value?.let(messenger::show)
            onDone()
        }
    }

    /** Sends a failed outgoing file again; a failure is shown through [messenger]. */
    fun retryTransfer(context: Context, item: OutboxItem, messenger: Messenger) {
        viewModelScope.launch {
            fileRepository.retry(item.fileRecordId).onFailure { e ->
                if (e is CancellationException) throw e
                messenger.show(ErrorMessages.throwableErrorMessage(context, e, "retry_transfer"))
            }
        }
    }

    /** Removes an outgoing file and its outbox copy, then runs [onDone]; a failure is shown through [messenger]. */
    fun deleteTransfer(item: OutboxItem, messenger: Messenger, onDone: () -> Unit) {
        // The row of a transfer still under way offers cancel in place of delete.
        if (item.isUnderWay()) {
            cancelTransfer(item)
            onDone()
            return
        }
        viewModelScope.launch {
            try {
                fileRepository.deleteOutboxItem(item.fileRecordId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                messenger.show(ErrorMessages.throwableErrorMessage(appContext, e, "delete_transfer"))
            }
            onDone()
        }
    }

    /** Creates a share link for an outgoing file from its outbox copy. */
    fun shareTransfer(context: Context, item: OutboxItem) {
        val path = item.localPath
        if (path == null) {
            _syncFlow.value = context.getString(R.string.files_msg_source)
            return
        }
        createShareLink(Uri.fromFile(java.io.File(path)), item.originalFileName ?: java.io.File(path).name)
    }

    /** Sends the selected outgoing file again from the document it was picked from, to the same device. */
    fun reuploadSelected(context: Context) {
        val item = _selectedTransfer.value ?: return
        _selectedTransfer.value = null
        val source = item.sourceUri ?: return
        val deviceId = item.targetDeviceId ?: return
        importFiles(context, listOf(Uri.parse(source)), deviceId)
    }

    override fun onCleared() {
        // Outstanding tracked items are cleaned up outside the view model's scope.
        if (pendingRevocations.committerCount() > 0) {
            // viewModelScope is already cancelled when onCleared runs, so cleanup has to run in a
            // scope that outlives the view model.
            GlobalScope.launch { pendingRevocations.notifyCommitters() }
        }
        // Removed so the store no longer holds or calls into a cleared view model.
        tokenStore.removeListener(listener)
    }
}
