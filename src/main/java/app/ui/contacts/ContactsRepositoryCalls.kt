package app.ui.contacts

import app.contacts.InviteFailure
import app.trust.ClipboardKeysetStore
import com.pritabex.app.data.repository.ContactApiSuspendCall
import com.pritabex.app.data.repository.ContactsRepository
import retrofit2.Response

/** The contacts model's names for the repository's calls. */
internal suspend fun ContactsRepository.addContact(code: String): InviteFailure? = resolveInvite(code)

internal suspend fun ContactsRepository.runRequest(block: suspend () -> Response<*>): InviteFailure? = runAccountAction(block)

/** [accountId] is the account the caller checked; the call itself runs on the current session. */
@Suppress("UNUSED_PARAMETER")
internal suspend fun ContactsRepository.removeContact(accountId: String, userId: String): Response<*> = api.removeContact(userId)

@Suppress("UNUSED_PARAMETER")
internal suspend fun ContactsRepository.blockContact(accountId: String, userId: String): Response<*> = api.blockContact(userId)

internal suspend fun ContactsRepository.setNickname(contactUserId: String, nickname: String?): InviteFailure? =
    runAccountAction { ContactApiSuspendCall(2, this, contactUserId, nickname).call() as Response<*> }

/** A removal or block handed to the store of pending commits. */
typealias ContactsEvent = ContactUndoKey

/** Runs the pending commit of [event] now (its undo window ended). */
internal suspend fun ClipboardKeysetStore.submit(event: ContactsEvent) {
    removeCommitter(event)
}
