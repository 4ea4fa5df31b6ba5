package app.ui.contacts

import app.contacts.InviteFailure
import androidx.lifecycle.viewModelScope
import com.pritabex.app.data.repository.ContactInviteFailure
import com.pritabex.app.data.repository.CreateInviteSuccess
import kotlinx.coroutines.launch

/** Creates a contact invite and publishes it, or the failure that stopped it. */
internal fun ContactsViewModel.createInvite() {
    viewModelScope.launch {
        // Clears any earlier error so a failed attempt does not outlive a new one.
        errorState.value = null
        when (val created = repository.createInvite()) {
            is CreateInviteSuccess -> {
                createdInvite.value = created.invite
            }
            is ContactInviteFailure -> {
                // The failure's invite field may be null.
                val failure = created.invite
                // InviteFailure.Unauthorized goes to handleFailure, and any other non-null value becomes the
                // error. A null value leaves the error cleared.
                if (failure is InviteFailure.Unauthorized) {
                    handleFailure(failure)
                } else if (failure != null) {
                    errorState.value = failure
                }
            }
        }
    }
}

/** Lets the keyset store notify its committers in the background. */
internal fun ContactsViewModel.notifyKeysetCommitters() {
    viewModelScope.launch { keysetStore.notifyCommitters() }
}
