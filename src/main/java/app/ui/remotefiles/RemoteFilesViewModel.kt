package app.ui.remotefiles

import android.content.Context
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.BrowseSuccess
import com.pritabex.app.data.repository.Failure
import com.pritabex.app.data.repository.RemoteBrowseRepository
import com.pritabex.app.data.repository.saveToDownloads
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The remote files tab: the account's desktops, the folder open on one, and downloads from it. */
@HiltViewModel
class RemoteFilesViewModel @Inject constructor(
    val browseRepository: RemoteBrowseRepository,
    val tokenStore: EncryptedSessionStore,
) : ViewModel() {
    val stateFlow = MutableStateFlow<ResultProvider>(DeviceList(emptyList(), null))
    val ui: StateFlow<ResultProvider> = stateFlow
    private val errorFlow = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = errorFlow
    /** The last file downloaded into the app's storage. */
    private val transferFlow = MutableStateFlow<File?>(null)
    val transfer: StateFlow<File?> = transferFlow
    /** The running listing; a new one replaces it. */
    var pendingJob: Job? = null
    private var downloadJob: Job? = null

    /** Runs [block] with the current session; a session that changed meanwhile ends it with an error. */
    private fun launchWithSession(block: suspend (AuthSessionSnapshot) -> Unit): Job = viewModelScope.launch {
        try {
            block(tokenStore.currentAuthSession())
        } catch (e: ClipMismatchException) {
            errorFlow.value = e.message ?: "Session changed"
        }
    }

    /** Loads the devices of the signed-in account again. */
    fun onSessionChanged() {
        pendingJob?.cancel()
        pendingJob = launchWithSession { session ->
            stateFlow.value = remoteFilesUiState(browseRepository.findAccessibleFolder(session))
        }
    }

    fun openFiles(device: RemoteDeviceInfo) = browse(device, emptyList())

    /**
     * Reloads the device list after an error and reopens the previously shown device at the same
     * folder if it is still available; otherwise shows the device list.
     */
    fun retry() {
        val state = stateFlow.value as? ErrorState ?: return
        val previous = state.device ?: return onSessionChanged()
        pendingJob?.cancel()
        pendingJob = launchWithSession { session ->
            val devices = (remoteFilesUiState(browseRepository.findAccessibleFolder(session)) as? DeviceList)?.devices
            // Without a fresh list the previous device is kept; with one it must still be listed.
            val device = if (devices == null) previous else devices.firstOrNull { it.deviceId == previous.deviceId }
            if (device == null) stateFlow.value = DeviceList(devices ?: emptyList(), null) else browse(device, state.retryCrumbs)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun browse(device: RemoteDeviceInfo, crumbs: List<Crumb>) {
        pendingJob?.cancel()
        pendingJob = launchWithSession { session ->
            stateFlow.value = when (val result = browseRepository.browseDevice(device, crumbs.lastOrNull()?.path ?: "", session)) {
                is BrowseSuccess<*> -> FileList(device, crumbs, result.value as List<BrowseEntry>, null)
                else -> ErrorState((result as Failure).message, device, crumbs, null)
            }
        }
    }

    /** A folder opens one level deeper; a file downloads. */
    fun openEntry(entry: BrowseEntry) {
        val list = stateFlow.value as? FileList ?: return
        if (entry.isDirectory) browse(list.device, list.crumbs + Crumb(entry.name, entry.path)) else download(entry)
    }

    /** One folder up, or from the device's top folder back to the device list. */
    fun back() {
        val list = stateFlow.value as? FileList
        if (list == null || list.crumbs.isEmpty()) onSessionChanged() else browse(list.device, list.crumbs.dropLast(1))
    }

    /** Downloads [entry] of the open device into the app's storage, then hands the file to [then]. */
    fun fetch(entry: BrowseEntry, then: suspend (AuthSessionSnapshot, File) -> Unit) {
        val device = (stateFlow.value as? FileList)?.device ?: return
        downloadJob?.cancel()
        downloadJob = launchWithSession { session ->
            when (val result = browseRepository.downloadFile(device.deviceId, entry.path, entry.name, session)) {
                is BrowseSuccess<*> -> (result.value as File).also { transferFlow.value = it }.let { then(session, it) }
                else -> errorFlow.value = (result as Failure).message
            }
        }
    }

    /** Saves [entry] to the shared Downloads folder (Android 10+). */
    fun download(entry: BrowseEntry) = fetch(entry) { session, file ->
        val result = if (Build.VERSION.SDK_INT < 29) {
            Failure("Saving to Downloads needs Android 10+")
        } else {
            withContext(Dispatchers.IO) { browseRepository.saveToDownloads(session, entry.name, file) }
        }
        if (result is Failure) errorFlow.value = result.message
    }

    fun openFile(entry: BrowseEntry, context: Context) = fetch(entry) { _, file -> OpenFileIntent(context, file, 0).invoke() }

    fun cancelDownload() {
        downloadJob?.cancel()
    }
}
