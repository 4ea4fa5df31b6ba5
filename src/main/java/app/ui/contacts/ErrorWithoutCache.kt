package app.ui.contacts

import app.contacts.ContactOutcome

/**
 * Reached when a refresh fails with no snapshot to keep.
 */
data class ErrorWithoutCache(
    val failure: ContactOutcome,
) : ContactsUiState
