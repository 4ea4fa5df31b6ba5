package app.ui.files

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.Account
import app.auth.EncryptedSessionStore
import app.auth.ErrorMessages
import app.auth.sessionFingerprint
import app.auth.validSession
import app.session.SessionBlock
import app.shared.SharedLockedAction
import app.util.TrackedRegistry
import com.pritabex.app.R
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.ImportStatus
import com.pritabex.app.data.repository.SecureShareImportStore
import com.pritabex.app.data.repository.SessionLockedAction
import com.pritabex.app.data.repository.ShareLinkRepository
import com.pritabex.app.data.repository.TransferErrors
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class FilesViewModel @Inject constructor(
    internal val fileRepository: FileRepository,
    internal val batchRepository: BatchRepository,
    internal val deviceRepository: DeviceRepository,
    internal val contactsRepository: ContactsRepository,
    internal val tokenStore: EncryptedSessionStore,
    internal val ownFileApproval: FileApprovalRepository,
    internal val secureShareImportStore: SecureShareImportStore,
    internal val shareLinkRepository: ShareLinkRepository,
    @ApplicationContext internal val appContext: Context,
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
    val errorMessage = fileRepository.errorMessage
    val incomingFiles = fileRepository.incomingFiles
    val outgoingFiles = fileRepository.outgoingFiles
    val transferHistory = fileRepository.transferHistory
    val storedFiles = fileRepository.store.files

    val localDevicesView = deviceRepository.devices

    val authEpoch = tokenStore.epoch

    internal val contacts = MutableStateFlow<List<Any>>(emptyList())
    /**
     * The loading flag's value is ignored. It only makes the current contact list re-emit whenever
     * loading changes. Eagerly starts collection at construction, so a value exists before the
     * screen collects.
     */
    val sharedLinks = combine(contacts, contactsRepository.isLoading) { list, _ -> list }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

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
    val trackedItems = TrackedRegistry(FilesScreenCallback(19))
    /**
     * Same pattern as sharedLinks: the tracked entries are ignored, and any change to them
     * re-emits the current share link list.
     */
    val visibleShareLinks = combine(shareLinkSummaries, trackedItems.entries as StateFlow<*>) { links, _ -> links }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val _shareLinkToken = MutableStateFlow<String?>(null)
    val shareLinkToken: StateFlow<String?> = _shareLinkToken

    val pendingDeviceRequests = LinkedHashMap<Any, Any>()

    /**
     * Declared above init on purpose. Kotlin runs initializers in declaration order, so the
     * listener already exists when init registers it.
     */
    private val listener = FilesViewModelCallback(this, 17)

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

    internal fun isRequestCurrent(request: ContactsPagingState): Boolean =
        tokenStore.runLocked(SharedLockedAction(23, this, request)) as Boolean

    /** Revokes a share link and drops it from the local list on success. */
    internal suspend fun revokeLink(id: String): Boolean {
        val error = shareLinkRepository.revokeShareLink(id).exceptionOrNull()
        if (error == null) {
            // The list only shrinks on success. After a failure it stays as it was and only the
            // message changes.
            shareLinkSummaries.value = shareLinkSummaries.value.filter { it.id != id }
            return true
        }
        _syncFlow.value = ErrorMessages.throwableErrorMessage(
            appContext,
            error,
            "share_link_revoke",
            R.string.files_link_revoke_failed,
        )
        return false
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

    internal fun finishRequest(request: ContactsPagingState, onDone: () -> Unit) {
        tokenStore.runLocked(RequestReleaseAction(this, request, onDone, 1))
    }

    internal suspend fun runSuspendAction(request: ContactsPagingState, action: (Account) -> Unit): Any? =
        tokenStore.withCurrentSession(SessionBlock(request, action, null))

    /** Claims a request slot under the token store lock; null when it could not be claimed. */
    private fun claimRequest(
        identity: Account,
        tag: String,
        force: Boolean = false,
        onAbort: () -> Unit = FilesDefaultAction(6),
    ): ContactsPagingState? =
        tokenStore.runLocked(SessionLockedAction(this, identity, force, tag, onAbort, 2)) as ContactsPagingState?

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
            onAbort = EnableAbortAction(userInitiated, this, 0),
        ) ?: return
        viewModelScope.launch(
            block = EnableContactFilesJob(this, request, identity, displayName, force, retry, userInitiated, null),
        )
    }

    fun refresh(isManual: Boolean) {
        // A failure while reading the identity is treated the same as being signed out.
        val identity = runCatching { tokenStore.currentIdentity() }.getOrNull()
        val request = if (identity != null) claimRequest(identity, "refresh", force = true) else null
        // Launched even with no identity, and then the request is null as well.
        viewModelScope.launch(block = androidx.room.f_2(this, isManual, identity, request, null))
    }

    fun showSentryError(message: String?, code: String?, report: Boolean) {
        _setupError.value = message
        _syncFlow.value = message
        // This code is shown to the user but never reported.
        if (report && code != "enable_manual_e2e_device_approval_required") {
            // Error reporting must never break the caller.
            try {
                io.sentry.k4_2.i(ErrorReportAction(code, 18))
            } catch (e: Exception) {
            }
        }
    }

    fun showError(message: String) {
        _syncFlow.value = message
    }

    /** Classifies a send failure, stores the raw and localized messages, and flags manual-E2E repair codes. */
    fun reportSendFailure(error: Throwable?, httpStatus: ImportStatus?, recipient: String?) {
        val failure = TransferErrors.classifyTransferError(error, httpStatus)
        val prefix = if (recipient != null) "Could not send $recipient. " else null
        // With recipient "r1" and message "Timeout", this gives "Could not send r1. Timeout". With
        // no recipient it is just "Timeout".
        val rawMessage = (prefix ?: "") + failure.message
        _errorReportMessage.value = rawMessage
        val text = TransferErrors.localizeErrorMessage(appContext, rawMessage)
        // Capture group 1 of the first match, or null when nothing matches.
        val code = TransferErrors.manualE2eCodeRegex.find(rawMessage)?.groupValues?.get(1)
        // Cleared for any other code, including null, so an earlier warning does not stay after an
        // unrelated failure.
        _compatibilityWarning.value = if (code in TransferErrors.manualE2eRepairCodes) text else null
        _syncFlow.value = text
    }

    fun currentIdentity(): Account? = tokenStore.currentIdentity()

    /** Binds [fileId] to the current valid session, or null when the session does not match [ownerScope]. */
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
        viewModelScope.launch(
            block = OpenFileJob(this, snapshot, context, foregroundFileName, fileId, onComplete, null),
        )
    }

    fun enableFilesForCurrentUser() {
        val identity = tokenStore.currentIdentity()
        if (identity == null) {
            _syncFlow.value = appContext.getString(R.string.files_setup_not_signed_in)
            return
        }
        // True from the locked check means setup is still being checked. The user is told so, and
        // no second enable is started.
        if (tokenStore.runLocked(FilesViewModelCallback(this, 10)) as Boolean) {
            _syncFlow.value = appContext.getString(R.string.files_setup_still_checking)
            return
        }
        enableContactFiles(identity)
    }

    fun releaseRequest(request: ContactsPagingState?, onDone: (() -> Unit)?) {
        tokenStore.runLocked(RequestReleaseAction(this, request, onDone, 0))
    }

    fun isOwner(owner: Account): Boolean {
        return tokenStore.isIdentityCurrent(owner)
    }

    override fun onCleared() {
        // Outstanding tracked items are cleaned up outside the view model's scope.
        if (trackedItems.count() > 0) {
            // viewModelScope is already cancelled when onCleared runs, so cleanup has to run in a
            // scope that outlives the view model.
            GlobalScope.launch(block = FilesCleanupJob(this, null, 2))
        }
        // Removed so the store no longer holds or calls into a cleared view model.
        tokenStore.removeListener(listener)
    }
}
