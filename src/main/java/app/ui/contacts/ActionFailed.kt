/*
 * Failed-action UI state; StateReducer restores previousContent as stale Content when a refresh
 * fails.
 */
package app.ui.contacts

import app.contacts.InviteFailure
import app.contacts.ContactsSnapshot

data class ActionFailed(
    val previousContent: ContactsSnapshot,
    val failure: InviteFailure,
    val retryToken: Long,
) : ContactsUiState
