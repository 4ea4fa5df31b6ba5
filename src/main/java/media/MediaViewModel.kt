package media

import app.auth.Account
import app.clipboard.ClipboardViewModel

/**
 * The view model behind the clipboard details' image save (`DispatchWrapper.onActivityResult`):
 * the clipboard screen's, with [state], [performAction] and [showError] as that save calls them.
 */
typealias MediaViewModel = ClipboardViewModel

/** The image save the details dialog offers: its selected event under the signed-in owner, if any. */
val MediaViewModel.state: List<PendingSave>
    get() {
        val current = uiState.value
        val owner = current.accountOwner ?: return emptyList()
        return listOfNotNull(current.selectedEvent?.let { PendingSave(owner, it) })
    }

/** Runs [action] while [item] is still the signed-in owner; false when it is not. */
fun MediaViewModel.performAction(item: Account, action: () -> Any?): Boolean = runForAccount(item) { action() }

/** Shows [message] while [item] is still the signed-in owner. */
fun MediaViewModel.showError(item: Account, message: String) = runForOwner(item) { showError(message) }
