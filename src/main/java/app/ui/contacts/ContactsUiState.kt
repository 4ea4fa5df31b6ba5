package app.ui.contacts

import app.contacts.ContactsSnapshot

/** What the contacts screen shows. */
sealed interface ContactsUiState {
    object Loading : ContactsUiState

    object SignedOut : ContactsUiState

    data class Loaded(val snapshot: ContactsSnapshot, val refreshing: Boolean) : ContactsUiState
}
