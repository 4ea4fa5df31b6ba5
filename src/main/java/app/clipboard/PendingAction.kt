package app.clipboard

import app.auth.Account
import com.pritabex.app.data.model.ClipboardRecentEvent

// Starts the action only when no clipboard event is already pending.
fun PendingAction(viewModel: ClipboardViewModel, screen: Account, event: ClipboardRecentEvent, action: () -> Unit): () -> Boolean = {
    if (viewModel.pendingClipboard != null) false
    else viewModel.runForAccount(screen, PendingAction(screen, event, viewModel, action))
}

// Marks the event as pending, then runs the action; a failing action clears the mark again.
fun PendingAction(screen: Account, event: ClipboardRecentEvent, viewModel: ClipboardViewModel, action: () -> Unit): () -> Unit = {
    val pending = PendingClipboard(screen, event)
    viewModel.pendingClipboard = pending
    try {
        action()
    } catch (e: Exception) {
        // Clear the mark only if it is still ours. Another action may have replaced it meanwhile.
        if (viewModel.pendingClipboard == pending) {
            viewModel.pendingClipboard = null
        }
        // Rethrow so the caller still sees the failure.
        throw e
    }
}
