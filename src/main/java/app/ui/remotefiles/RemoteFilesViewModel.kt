package app.ui.remotefiles

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.trust.ContactUiLambda
import app.ui.files.FileSecurityCheck
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.BrowseSuccess
import com.pritabex.app.data.repository.Failure
import com.pritabex.app.data.repository.ListingCoroutine
import com.pritabex.app.data.repository.RemoteBrowseRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The remote files tab: the account's desktops, the folder open on one, and downloads from it.
 * Every state published carries [devicesState] as its action token; the tab's actions
 * ([RemoteBrowseAction], [SelectionAction], [FileOpenAction], the download tasks) resolve it
 * through [resolveSession] and do nothing once a newer state has replaced it.
 */
@HiltViewModel
class RemoteFilesViewModel @Inject constructor(
    @JvmField val browseRepository: RemoteBrowseRepository,
    @JvmField val tokenStore: EncryptedSessionStore,
) : ViewModel() {
    @JvmField val stateFlow = MutableStateFlow<ResultProvider>(ContentState(emptyList(), null))
    val ui: StateFlow<ResultProvider> = stateFlow
    private val errorFlow = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = errorFlow
    /** Messages for the screen's snackbar, such as where a file was saved. */
    private val messageFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = messageFlow
    /** The last file downloaded into the app's storage. */
    private val transferFlow = MutableStateFlow<File?>(null)
    val transfer: StateFlow<File?> = transferFlow
    /** The session checks the tab's queued actions run under (saveBrowseEntry). */
    val operations: EncryptedSessionStore get() = tokenStore
    /** The action token of the state last published. */
    @JvmField var devicesState: BrowseTarget? = null
    /** Counts listings; only the current one clears [isLoading] when it ends. */
    @JvmField var requestId = 0L
    @JvmField val isLoading = MutableStateFlow(false)
    private var listingJob: Job? = null
    /** Counts downloads and resets; only the current download clears [pendingJobState] when it ends. */
    @JvmField var activeDisposable = 0L
    /** The path of the entry being downloaded. */
    @JvmField val pendingJobState = MutableStateFlow<String?>(null)
    @JvmField var pendingJob: Job? = null
    /** The entries of the folder listed last. */
    @JvmField var files: List<BrowseEntry> = emptyList()

    /** Publishes the state that [build] makes under a new action token for [session]. */
    fun publish(session: AuthSessionSnapshot, build: (BrowseTarget) -> ResultProvider) {
        val token = BrowseTarget(session)
        devicesState = token
        val state = build(token)
        if (state is FileList) files = state.entries
        stateFlow.value = state
    }

    fun showMessage(message: String) {
        messageFlow.tryEmit(message)
    }

    fun reportError(message: String) {
        errorFlow.value = message
    }

    /** The current state and session while [target] is still the token of the state shown. */
    @Suppress("UNCHECKED_CAST")
    fun resolveSession(target: BrowseTarget?): Pair<ResultProvider, AuthSessionSnapshot>? =
        RemoteBrowseAction(target, this).invoke() as Pair<ResultProvider, AuthSessionSnapshot>?

    /** Ends the running listing; its late result is dropped by its token. */
    fun cancelCurrentRequest() {
        requestId++
        listingJob?.cancel()
        listingJob = null
        isLoading.value = false
    }

    /** Starts a listing job: the last one wins, and only it clears the loading flag. */
    fun startListing(showLoading: Boolean, job: () -> Job) {
        cancelCurrentRequest()
        val request = requestId
        isLoading.value = showLoading
        listingJob = job().also { it.invokeOnCompletion { CancelTimeoutAction(request, this, 0).invoke() } }
    }

    /** Starts a download job; a newer download or a reset replaces it. */
    fun startDownload(path: String, job: () -> Job) {
        pendingJob?.cancel()
        val disposable = ++activeDisposable
        pendingJobState.value = path
        pendingJob = job().also { it.invokeOnCompletion { CancelTimeoutAction(disposable, this, 1).invoke() } }
    }

    /** Loads the devices of the signed-in account ([session], or the current one) again. */
    fun onSessionChanged(session: AuthSessionSnapshot? = null) {
        val current = session ?: tokenStore.currentAuthSession()
        tokenStore.runLocked(FileSecurityCheck(current, this, false, ListingCoroutine(this, null, emptyList(), current, null)))
    }

    /** Opens [device] at its top folder while [actionToken] is still the token of the state shown. */
    fun connectDevice(device: RemoteDeviceInfo, actionToken: BrowseTarget?) {
        val (_, session) = resolveSession(actionToken) ?: return
        tokenStore.runLocked(FileSecurityCheck(session, this, true, ListingCoroutine(this, device, emptyList(), session, null)))
    }

    /** The error's device opened again at its top folder. */
    fun openDeviceSupport(state: ErrorState) {
        connectDevice(state.device ?: return, state.actionToken)
    }

    /** Pull to refresh: the state shown is listed again. */
    fun refreshCurrentFolder(token: BrowseTarget?) {
        RemoteBrowseAction(this, token, 0).invoke()
    }

    fun retry(state: ErrorState) {
        FileOpenAction(this, state, 1).invoke()
    }

    /** A folder opens one level deeper; a file is saved to Downloads. */
    fun openEntry(list: FileList, entry: BrowseEntry, onResult: (String) -> Unit) {
        if (!entry.isDirectory) return ContactUiLambda(this, list, onResult, 13).invoke(entry)
        val (_, session) = resolveSession(list.actionToken) ?: return
        tokenStore.runLocked(FileSecurityCheck(session, this, true, ListingCoroutine(this, list.device, list.crumbs + Crumb(entry.name, entry.path), session, null)))
    }

    /** The wide layout's list pane: the picked entry's folder is opened, or the file saved. */
    fun revealInBrowse(entry: RemoteFileBrowseEntry) {
        val list = stateFlow.value as? FileList ?: return
        openEntry(list, list.entries.firstOrNull { it.path == entry.path } ?: return, ::showMessage)
    }

    /**
     * Reloads the device list after an error and reopens the previously shown device at the same
     * folder if it is still listed; otherwise shows the device list.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun retryAfterError(session: AuthSessionSnapshot, state: ErrorState) {
        val devices = (browseRepository.findAccessibleFolder(session) as? BrowseSuccess<*>)?.value as List<RemoteDeviceInfo>?
        val previous = state.device ?: return ListingCoroutine(this, null, emptyList(), session, null).list()
        // Without a fresh list the previous device is kept; with one it must still be listed.
        val device = if (devices == null) previous else devices.firstOrNull { it.deviceId == previous.deviceId }
        if (device == null) {
            publish(session) { DeviceList(devices ?: emptyList(), it) }
        } else {
            ListingCoroutine(this, device, state.retryCrumbs, session, null).list()
        }
    }

    /** Downloads [entry] of the open device into the app's storage, or gives the failure's message. */
    suspend fun fetch(device: RemoteDeviceInfo, entry: BrowseEntry, session: AuthSessionSnapshot): Any =
        when (val result = browseRepository.downloadFile(device.deviceId, entry.path, entry.name, session)) {
            is BrowseSuccess<*> -> (result.value as File).also { transferFlow.value = it }
            else -> (result as Failure).message
        }
}
