/*
 * Wraps one file import as a suspend function object. On invoke it sets the shared stage to
 * Upload, then passes the stream and device details to the repository's importAndEnqueue and
 * returns that Result. Progress updates go to the view model along with the shared lease reference
 * and the context.
 */
package app.ui.files

import android.content.Context
import android.net.Uri
import app.auth.Account
import app.transfer.ForegroundTransferLease
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.ImportStatus
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class FileUploadLambda(
    private val stage: Ref.ObjectRef<ImportStatus>,
    private val viewModel: FilesViewModel,
    private val stream: InputStream,
    private val deviceId: String,
    private val displayName: String,
    private val uri: Uri,
    private val device: CachedDevice?,
    private val account: Account,
    private val progress: Ref.ObjectRef<ForegroundTransferLease?>,
    private val context: Context,
) : suspend () -> Result<Any?> {
    override suspend fun invoke(): Result<Any?> {
        // Set before the import starts and never reset here, so a reader of the shared stage
        // reference still sees Upload after the call returns, even when it fails.
        stage.element = ImportStatus.Upload
        return viewModel.fileRepository.importAndEnqueue(
            sourceStream = stream,
            deviceId = deviceId,
            displayName = displayName,
            sourceUri = uri.toString(),
            deviceName = device?.deviceName,
            // Only a known device that is offline counts as offline.
            deviceOffline = device != null && !device.isOnline,
            account = account,
            onProgress = { update -> viewModel.onUploadProgress(progress, context, update) },
        )
    }
}
