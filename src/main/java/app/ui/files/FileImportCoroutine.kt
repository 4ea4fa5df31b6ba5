/*
 * Uploads one user-picked file, given as a content Uri, and can be handed straight to a coroutine
 * launcher as a suspend block. It checks the account's identity, opens the Uri through the
 * ContentResolver, then runs the upload between a start action and a stop action. All three steps
 * share one lease reference. The shared resultHolder records the import stage, so a failure can be
 * reported with the stage last reached. The outcome, success or failure, is reported only through
 * viewModel.finishRequest on the destination's action scope.
 */
package app.ui.files

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import com.pritabex.app.data.db.CachedDevice
import app.transfer.ForegroundTransferLease
import com.pritabex.app.data.repository.ApiException
import com.pritabex.app.data.repository.ImportStatus

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

import app.auth.Account
import app.auth.AuthSessionSnapshot

/**
 * Imports the file at uri for account. A sync foreground service stays up for the duration of the
 * upload, and the outcome is reported back through destination.actionScope.
 */
class FileImportCoroutine(
    val viewModel: FilesViewModel,
    val account: Account,
    val resolver: ContentResolver,
    val uri: Uri,
    val resultHolder: Ref.ObjectRef<ImportStatus>,
    val context: Context,
    val session: AuthSessionSnapshot,
    val fileName: String,
    val deviceId: String,
    val device: CachedDevice?,
    val destination: ContactHolder,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Lets the object run directly as a coroutine block; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        // Runs before the stream is opened, so an identity failure leaves nothing to close.
        viewModel.tokenStore.requireIdentity(account)
        // A null stream from the resolver becomes an ApiException carrying a message that asks the
        // user to select the file again.
        val stream = resolver.openInputStream(uri) ?: throw ApiException(
            "source_unreadable",
            false,
            "The selected file cannot be opened. Select it again.",
            null,
        )
        // use closes the stream only after the result has been folded and reported, whether the
        // upload succeeds, fails or throws.
        stream.use {
            // Set before the service starts, so a failure is reported with this stage unless the
            // upload step writes a later one.
            resultHolder.element = ImportStatus.ForegroundService
            // One reference is passed to the start, stop and upload steps, so all three read and
            // write the same lease value.
            val resultRef = Ref.ObjectRef<ForegroundTransferLease?>()
            val result = runInForegroundService(
                StartSyncServiceAction(context, session, fileName, resultRef, viewModel),
                StopSyncServiceAction(context, resultRef),
                FileUploadLambda(
                    resultHolder,
                    viewModel,
                    stream,
                    deviceId,
                    fileName,
                    uri,
                    device,
                    account,
                    resultRef,
                    context,
                ),
            )
            result.fold(
                onSuccess = {
                    viewModel.finishRequest(destination.actionScope) {
                        viewModel._importResult.value = fileName
                        // Replaces an earlier failure's message (FilesCallback's send-result case).
                        viewModel._syncFlow.value = "Sent — delivery status is in Outbox"
                    }
                },
                onFailure = { error ->
                    viewModel.finishRequest(destination.actionScope) {
                        // Passes along the stage last written to resultHolder, together with the
                        // error and the file name.
                        viewModel.reportSendFailure(error, resultHolder.element, fileName)
                    }
                },
            )
        }
    }
}
