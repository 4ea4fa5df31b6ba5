package app.ui.contacts

import app.contacts.InviteFailure
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Adds the contact [userId]; reloads when nothing failed, otherwise reports the failure. */
internal fun ContactsViewModel.addContact(userId: String) {
    viewModelScope.launch {
        // Clears any earlier error so an old message is not shown while this request runs.
        errorState.value = null
        val outcome = repository.addContact(userId)
        // A null outcome means the add succeeded, so the contact list is reloaded.
        if (outcome == null) {
            launchObserver()
        } else if (outcome is InviteFailure.Unauthorized) {
            handleFailure(outcome)
        } else {
            // Any outcome other than InviteFailure.Unauthorized is shown to the user as the error.
            errorState.value = outcome
        }
    }
}

/** Removes the contact [userId]; without a signed-in account this fails right away. */
internal fun ContactsViewModel.removeContact(userId: String) {
    viewModelScope.launch {
        val accountId = repository.currentAccountId()
        val failure =
            if (accountId == null) {
                // With no signed-in account, InviteFailure.Unauthorized goes through the same failure
                // handling as a failed request.
                InviteFailure.Unauthorized
            } else {
                repository.runRequest { repository.removeContact(accountId, userId) }
            }
        // Reloads only when handleFailure returns false.
        if (!handleFailure(failure)) launchObserver()
    }
}

/** Blocks the contact [userId]; without a signed-in account this fails right away. */
internal fun ContactsViewModel.blockContact(userId: String) {
    viewModelScope.launch {
        val accountId = repository.currentAccountId()
        val failure =
            if (accountId == null) {
                InviteFailure.Unauthorized
            } else {
                repository.runRequest { repository.blockContact(accountId, userId) }
            }
        if (!handleFailure(failure)) launchObserver()
    }
}
