/*
 * Snapshot-backed UI state; StateReducer sets refreshing during refreshes and stale after a failed
 * one.
 */
package app.ui.contacts

import app.contacts.ContactsSnapshot

data class Content(
    val snapshot: ContactsSnapshot,
    val refreshing: Boolean,
    val stale: Boolean,
) : ContactsUiState
