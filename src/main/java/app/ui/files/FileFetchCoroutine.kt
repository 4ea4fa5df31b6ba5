/*
 * Fetches a file for one auth session and hands it to the callback only while that session is
 * still current. A foreground download lease is taken first when a context exists. It goes into
 * the caller's ref, so the lease outlives this call.
 */
package app.ui.files

import android.content.Context
import app.transfer.ForegroundLeases
import app.transfer.ForegroundTransferLease
import app.auth.AuthSessionSnapshot
import kotlin.jvm.internal.Ref
import java.io.File

internal suspend fun fileFetchCoroutine(viewModel: FilesViewModel, owner: AuthSessionSnapshot, context: Context?, downloadLeaseRef: Ref.ObjectRef<ForegroundTransferLease?>, fileName: String, fileId: String, onFileReady: (File) -> Unit) {
    viewModel.tokenStore.requireCurrentAuthSession(owner)
    if (context != null) {
        // Acquire the foreground download lease within the owner's session
        downloadLeaseRef.element = ForegroundLeases.acquireLease(context, viewModel.tokenStore, owner, fileName, false)
    }
    val file = viewModel.fileRepository.runIoBlock(fileId, owner)
    // If the session changed during the fetch, the file is never passed on.
    viewModel.tokenStore.runIfCurrentAuthSession(owner) { onFileReady(file) }
}
