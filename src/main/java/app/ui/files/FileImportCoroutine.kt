package app.ui.files

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.ImportException
import com.pritabex.app.data.repository.ImportStatus

import kotlin.jvm.internal.Ref

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.ui.remotefiles.runInForegroundService

/**
 * Imports the file at uri for account. A sync foreground service stays up for the duration of the
 * upload, and the outcome is reported back through destination.scope.
 */
class FileImportCoroutine(
    val viewModel: FilesViewModel,
    val account: Account,
    val resolver: ContentResolver,
    val uri: Uri,
    val resultHolder: Ref.ObjectRef<Any?>,
    val context: Context,
    val session: AuthSessionSnapshot,
    val fileName: String,
    val mimeType: String,
    val device: CachedDevice,
    val destination: ActionHandle,
) {
    suspend fun run() {
        viewModel.auth.useAccount(account)
        // A null stream throws here, before resultHolder is touched. This error leaves run()
        // directly and never reaches the failure callback below.
        val stream = resolver.openInputStream(uri) ?: throw ImportException(
            "source_unreadable",
            false,
            "The selected file cannot be opened. Select it again.",
            null,
        )
        // use() closes the stream once runInForegroundService returns, so FileUploadLambda must
        // finish reading it inside that call.
        stream.use {
            resultHolder.element = ImportStatus.ForegroundService
            // Shared by the start action, the stop action and the upload lambda.
            val resultRef = Ref.ObjectRef<Any?>()
            val result = runInForegroundService(
                StartSyncServiceAction(resultRef, context, viewModel, session, fileName, 2),
                StopSyncServiceAction(resultRef, context, 2),
                FileUploadLambda(
                    resultHolder,
                    viewModel,
                    stream,
                    fileName,
                    mimeType,
                    uri,
                    device,
                    account,
                    resultRef,
                    context,
                    null,
                ),
            )
            // Only failures carried in the returned Result reach FilesCallback. Exceptions thrown
            // above escape run().
            result.fold(
                onSuccess = { viewModel.completeAction(destination.scope, FilesViewModelAction(viewModel, 19)) },
                onFailure = { error ->
                    viewModel.completeAction(
                        destination.scope,
                        FilesCallback(viewModel, error, resultHolder, fileName, 1),
                    )
                },
            )
        }
    }
}
