/*
 * Computes the next contacts UI state from the current state and a JoinUiState event, with no side
 * effects. ContactsEmptyState and RefreshStopped events only set or clear refreshing on Content. A
 * success replaces the state outright, and failures go through onRefreshFailed.
 */
package app.ui.contacts

import app.contacts.InviteFailure

object StateReducer {
    fun reduce(current: ContactsUiState, event: JoinUiState): ContactsUiState = when (event) {
        is ContactsEmptyState -> {
            if (current is Content) current.copy(refreshing = true) else current
        }
        is ClipboardFlowAction -> {
            // A current JournalResult is kept even when the event carries a snapshot. Otherwise a
            // non-null snapshot becomes refreshing Content, and null gives IdleState.
            if (current is JournalResult) {
                current
            } else if (event.snapshot != null) {
                Content(snapshot = event.snapshot, refreshing = true, stale = false)
            } else {
                IdleState
            }
        }
        is RefreshSucceeded -> {
            if (event.snapshot.needsSignIn()) {
                SignInViewModel
            } else {
                Content(snapshot = event.snapshot, refreshing = false, stale = false)
            }
        }
        is RefreshStopped -> {
            if (current is Content) current.copy(refreshing = false) else current
        }
        is RefreshFailed -> onRefreshFailed(current, event.failure)
    }

    // Keeps cached content (marked stale) when a refresh fails
    private fun onRefreshFailed(current: ContactsUiState, failure: InviteFailure): ContactsUiState = when {
        // InviteFailure.Unauthorized always gives JournalResult, whatever the current state.
        failure is InviteFailure.Unauthorized -> JournalResult
        current is Content -> current.copy(refreshing = false, stale = true)
        // Restores the pre-action snapshot as stale Content and drops the failure and retryToken.
        current is ActionFailed -> Content(
            snapshot = current.previousContent,
            refreshing = false,
            stale = true,
        )
        else -> ErrorWithoutCache(failure)
    }
}
