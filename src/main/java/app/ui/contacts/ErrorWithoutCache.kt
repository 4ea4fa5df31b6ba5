/*
 * UI state for a refresh failure that has no cached snapshot.
 */
package app.ui.contacts

import app.contacts.InviteFailure

data class ErrorWithoutCache(
    val failure: InviteFailure,
) : ContactsUiState
