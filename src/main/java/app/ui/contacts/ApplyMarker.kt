package app.ui.contacts

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Saves the nickname for a contact in the background. */
fun ContactsViewModel.setNickname(contactUserId: String, nickname: String?) {
    // No error is reported and the list is not reloaded afterwards.
    viewModelScope.launch { repository.setNickname(contactUserId, nickname) }
}
