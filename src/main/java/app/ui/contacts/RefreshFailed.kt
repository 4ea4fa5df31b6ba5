package app.ui.contacts

import app.contacts.ContactOutcome

/**
 * Event for a failed refresh; cached content survives it, marked stale.
 */
data class RefreshFailed(val failure: ContactOutcome) : JoinUiState
