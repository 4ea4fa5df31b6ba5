/*
 * Runs a file security check under the view model's lock for one action scope. Any failure other
 * than cancellation is reported through completeAction, and the scope always ends with
 * finishAction.
 */
package app.ui.files

import java.util.concurrent.CancellationException

import app.auth.Account
import app.ui.contacts.completeAction

class SyncRetryCoroutine(
    val viewModel: FilesViewModel,
    val scope: ActionScope,
    val account: Account,
    val key: String,
    val interactive: Boolean,
    val force: Boolean,
    val refresh: Boolean,
) {
    suspend fun run() {
        try {
            viewModel.runWithLock(
                scope,
                FileSecurityCheck(viewModel, scope, account, key, interactive, force, null),
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than reported as a failure; the finally block still
            // calls finishAction.
            throw error
        } catch (error: Exception) {
            viewModel.completeAction(scope, RetryFailureAction(error, viewModel, account, interactive))
        } finally {
            viewModel.finishAction(scope, SwipeDeleteBackground(refresh, viewModel, 1))
        }
    }
}
