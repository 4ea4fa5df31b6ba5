package app.ui.contacts

import app.ui.files.ActionScope
import app.ui.files.FilesViewModel
import java.time.Instant

/** Background work that sends the contact invite for [userId]. */
internal suspend fun ContactsViewModel.sendInviteTask(userId: String) = submitContactInvite(userId)

/** Background work that revokes the contact invite for [userId]. */
internal suspend fun ContactsViewModel.revokeInviteTask(userId: String) = revokeContactInvite(userId)

/** Refreshes contacts stamped with the current time, then completes [action] with the result. */
internal suspend fun FilesViewModel.ContactLoadCoroutine(action: ActionScope) {
    // Instant.toString gives an ISO-8601 timestamp in UTC, taken at the moment of this call.
    val result = contactsRepository.refreshContacts(Instant.now().toString())
    // The result reaches onContactsRefreshed only through completeAction for this [action].
    completeAction(action) { onContactsRefreshed(result) }
}
