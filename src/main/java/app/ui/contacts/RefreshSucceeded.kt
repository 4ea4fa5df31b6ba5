/*
 * Event with a fresh snapshot; StateReducer shows it or switches to sign-in.
 */
package app.ui.contacts

import app.contacts.ContactsSnapshot

data class RefreshSucceeded(val snapshot: ContactsSnapshot) : JoinUiState
