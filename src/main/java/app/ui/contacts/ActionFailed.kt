package app.ui.contacts

import app.contacts.ContactOutcome
import app.contacts.ContactsSnapshot

/**
 * previousContent lets a later refresh failure fall back to stale Content.
 */
data class ActionFailed(
    val previousContent: ContactsSnapshot,
    val failure: ContactOutcome,
    val retryToken: Long,
) : ContactsUiState
