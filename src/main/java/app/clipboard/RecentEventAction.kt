/*
 * Wraps an action on a ClipboardRecentEvent for one owner account as a plain function, chosen by
 * caseIndex. Case 3, which the secondary constructor selects, is a Boolean check. Case 1 runs that
 * check through tokenStore.runExclusive and, only when it returns true, launches a
 * BackgroundTaskLambda. Case 0 and any other index apply ClipboardStateUpdater case 0 to the
 * owner's state.
 */
package app.clipboard

import androidx.lifecycle.viewModelScope
import app.auth.Account
import app.async.BackgroundTaskLambda
import com.pritabex.app.data.model.ClipboardRecentEvent
import kotlinx.coroutines.launch

internal class RecentEventAction(
    private val viewModel: ContactClipboardViewModel,
    private val event: ClipboardRecentEvent,
    private val owner: Account,
    private val caseIndex: Int,
) : () -> Any {
    constructor(
        viewModel: ContactClipboardViewModel,
        owner: Account,
        event: ClipboardRecentEvent,
    ) : this(viewModel, event, owner, caseIndex = 3)

    override fun invoke(): Any = when (caseIndex) {
        3 -> {
            val request = viewModel.pendingSession
            // True only when the owner is current, a pending session exists with the same owner,
            // and this event is the one awaiting delete confirmation.
            viewModel.isCurrentOwner(owner) && request?.owner == owner &&
                viewModel.uiState.value.confirmDelete == event
        }
        0 -> {
            viewModel.updateForOwner(
                owner = owner,
                updater = ClipboardStateUpdater(event = event, caseIndex = 0),
            )
            Unit
        }
        1 -> {
            // The Boolean cast relies on the case 3 action built here, which returns a Boolean.
            if (viewModel.tokenStore.runExclusive(
                    ownerLoop = RecentEventAction(
                        viewModel = viewModel,
                        owner = owner,
                        event = event,
                    ),
                ) as Boolean
            ) {
                // The launch does not wait, so invoke returns Unit before the background task
                // finishes.
                viewModel.viewModelScope.launch(
                    block = BackgroundTaskLambda(
                        viewModel = viewModel,
                        event = event,
                        owner = owner,
                        next = null,
                        spacing = 15,
                    ),
                )
            }
            Unit
        }
        else -> {
            viewModel.updateForOwner(
                owner = owner,
                updater = ClipboardStateUpdater(event = event, caseIndex = 0),
            )
            Unit
        }
    }
}
