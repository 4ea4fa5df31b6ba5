/*
 * Opens a picked document and imports it as a foreground transfer. The account identity is
 * required first, then the input stream is opened. A single lease holder is then handed to the
 * start, stop and task steps given to Analytics.runTransfer, whose result is returned.
 */
package app.ui.files

import android.content.Context
import android.net.Uri
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.transfer.ForegroundTransferLease
import app.ui.remotefiles.Analytics
import com.pritabex.app.data.repository.ImportException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

class ImportFileLambda(
    private val viewModel: FilesViewModel,
    private val account: Account,
    private val context: Context,
    private val uri: Uri,
    private val option: AuthSessionSnapshot,
    private val fileName: String,
    private val sourceKey: String,
) : suspend (CoroutineScope) -> Result<Any?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> {
        viewModel.tokenStore.requireIdentity(account)
        // A null stream from the resolver becomes an ImportException with a user-facing message
        // and a false flag, so no import starts.
        val input = context.contentResolver.openInputStream(uri)
            ?:
            throw ImportException(
                "source_unreadable",
                false,
                "The selected file cannot be opened. Select it again.",
                null,
            )
        // One holder is shared by start, stop and task, so each sees the lease held there.
        val jobHolder = Ref.ObjectRef<ForegroundTransferLease?>()
        // use closes the stream once runTransfer returns or throws, so the task must finish
        // reading it inside this call.
        return input.use {
            Analytics.runTransfer(
                start = StartSyncServiceAction(jobHolder, context, viewModel, option, fileName, 1),
                stop = StopSyncServiceAction(jobHolder, context, 1),
                task = ImportFileTask(viewModel, uri, input, fileName, sourceKey, account, jobHolder, context),
            )
        }
    }
}
