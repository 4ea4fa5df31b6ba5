/*
 * Refreshes clipboard state for an owner in a coroutine. It first gets a RecentLoad through
 * tokenStore.runExclusive with ContactOfferAction case 2 and stops if that is null. Each later
 * update is tied to that request: two loads run on Dispatchers.IO and their results feed
 * ContactSyncLambda. An error other than cancellation applies ClipboardActionLambda case 12, and
 * case 11 is applied on every exit path.
 */
package app.clipboard

import androidx.compose.animation.core.p_2
import androidx.lifecycle.q_2
import androidx.room.c_2
import app.auth.Account
import app.trust.ContactSyncLambda
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SessionSuspendLambda(
    private val viewModel: ContactClipboardViewModel,
    private val owner: Account,
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        val request = viewModel.tokenStore.runExclusive(
            ownerLoop = ContactOfferAction(
                viewModel = viewModel,
                owner = owner,
                caseIndex = 2,
            ),
        ) as RecentLoad? ?: return
        try {
            // The IO loads run only when this first update returns true.
            if (viewModel.updateForRequest(
                    request = request,
                    action = p_2(21),
                )
            ) {
                // The loads run one after the other, so the domain load starts only after the
                // clipboard load returns.
                val clipboard = withContext(
                    Dispatchers.IO,
                    c_2(viewModel, request, null) as suspend CoroutineScope.() -> Any?,
                ) as ClipboardLoad
                val domains = withContext(
                    Dispatchers.IO,
                    q_2(viewModel, null, 6) as suspend CoroutineScope.() -> Any?,
                ) as List<*>
                viewModel.updateForRequest(
                    request = request,
                    action = ContactSyncLambda(
                        caseIndex = 11,
                        clipboard = clipboard,
                        viewModel = viewModel,
                        sessionId = owner,
                        domains = domains,
                    ),
                )
            }
        } catch (error: CancellationException) {
            // Cancellation skips the failure update; the final update still runs.
            throw error
        } catch (e: Exception) {
            viewModel.updateForRequest(
                request = request,
                action = ClipboardActionLambda(viewModel, 12),
            )
        } finally {
            // The finally block also runs after success, after the failure update, and on
            // cancellation before the exception goes up.
            viewModel.updateForRequest(
                request = request,
                action = ClipboardActionLambda(viewModel, 11),
            )
        }
    }
}
