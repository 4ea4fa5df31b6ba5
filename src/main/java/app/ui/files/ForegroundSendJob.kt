/*
 * Runs a send for the given name under the current session, with the foreground service as the
 * initial download target. Failures go to a contact action in the request's scope, and the locked
 * cleanup always runs.
 */
package app.ui.files

import android.content.Context
import app.ui.contacts.ContactActionLambda
import app.async.BackgroundTaskLambda
import app.auth.AuthSessionSnapshot
import com.pritabex.app.data.repository.DownloadTarget
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

class ForegroundSendJob(
    private val viewModel: FilesViewModel,
    private val session: AuthSessionSnapshot,
    private val holder: ContactHolder,
    private val name: String,
    private val context: Context,
) {
    suspend fun invoke() {
        val scope = holder.request
        // One shared Ref goes to both the encoder and the failure action, so each reads the target
        // the other last set.
        val disposition =
            Ref.ObjectRef<DownloadTarget>().apply { element = DownloadTarget.ForegroundService }
        try {
            viewModel.tokenStore.withCurrentSession(
                BackgroundTaskLambda(
                    session,
                    MessageId.Encoder(viewModel, name, disposition, context, session, holder, null),
                    null,
                )
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops the job instead of being reported as a
            // failed send.
            throw e
        } catch (e: Exception) {
            viewModel.launchAction(
                scope,
                ContactActionLambda(viewModel, e, disposition, 6)
            )
        } finally {
            viewModel.runWithLock(scope, FilesCallback(viewModel, 13))
        }
        // Only reached when the send finished or its failure was handled above.
        viewModel.retryUpload()
    }
}
