package com.pritabex.app.data.repository

import app.auth.AuthSessionSnapshot
import app.ui.remotefiles.Crumb
import app.ui.remotefiles.DeviceList
import app.ui.remotefiles.ErrorState
import app.ui.remotefiles.FileList
import app.ui.remotefiles.RemoteFilesViewModel
import app.ui.remotefiles.ResultProvider
import app.ui.remotefiles.remoteFilesUiState
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** What saving to Downloads gives: the saved location, or a [Failure]. */
typealias SaveResult = TransferComponent

/** Saves a downloaded remote file to Downloads ([saveToDownloads]) as the block of a `withContext`. */
class MediaStoreSaveLambda(
    private val repository: RemoteBrowseRepository,
    private val fileName: String,
    private val session: AuthSessionSnapshot,
    private val source: File,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> SaveResult {
    override suspend fun invoke(scope: CoroutineScope): SaveResult = repository.saveToDownloads(session, fileName, source)
}

/**
 * Lists the account's devices ([device] null) or [device]'s folder at the last of [crumbs], and
 * publishes the outcome to [viewModel] under [session].
 */
class ListingCoroutine(
    private val viewModel: RemoteFilesViewModel,
    private val device: RemoteDeviceInfo?,
    private val crumbs: List<Crumb>,
    private val session: AuthSessionSnapshot?,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = list()

    @Suppress("UNCHECKED_CAST")
    suspend fun list() {
        val session = session ?: viewModel.tokenStore.currentAuthSession()
        val device = device
        if (device == null) {
            val devices = remoteFilesUiState(viewModel.browseRepository.findAccessibleFolder(session))
            viewModel.publish(session) { token ->
                if (devices is DeviceList) devices.copy(actionToken = token) else (devices as ErrorState).copy(actionToken = token)
            }
            return
        }
        val result = viewModel.browseRepository.browseDevice(device, crumbs.lastOrNull()?.path ?: "", session)
        viewModel.publish(session) { token ->
            if (result is BrowseSuccess<*>) {
                FileList(device, crumbs, result.value as List<BrowseEntry>, token)
            } else {
                ErrorState((result as Failure).message, device, crumbs, token)
            }
        }
    }
}

/** Pull to refresh: lists the [state] shown again, its folder or the device list. */
class ClipboardSendLambda(
    private val state: ResultProvider,
    private val viewModel: RemoteFilesViewModel,
    private val session: AuthSessionSnapshot,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val list = state as? FileList
        ListingCoroutine(viewModel, list?.device, list?.crumbs.orEmpty(), session, null).list()
    }
}

/** Retries after [errorState] ([RemoteFilesViewModel.retryAfterError]). */
class DeleteClipboardEventCoroutine(
    private val viewModel: RemoteFilesViewModel,
    private val session: AuthSessionSnapshot,
    private val errorState: ErrorState,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = viewModel.retryAfterError(session, errorState)
}
