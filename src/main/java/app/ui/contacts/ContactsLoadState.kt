package app.ui.contacts

import app.contacts.ContactsSnapshot
import app.contacts.InviteFailure
import com.pritabex.app.data.repository.ContactsFailure
import com.pritabex.app.data.repository.ContactsLoadResult
import com.pritabex.app.data.repository.ContactsOffline
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.ContactsSignedOut
import com.pritabex.app.data.repository.ContactsSuccess
import com.pritabex.app.data.repository.ImagePayload
import com.pritabex.app.data.repository.OfferButtonState
import com.pritabex.app.data.repository.RepositoryLoading
import com.pritabex.app.data.repository.SyncSuccess

/** A refresh's stage as [refreshContacts] publishes it; [ContactInviteViewModel.withLoadState] folds it into the screen state. */
sealed interface ContactsLoadState

object ContactsLoading : ContactsLoadState

data class ContactsLoaded(val snapshot: ContactsSnapshot) : ContactsLoadState

data class ContactsLoadFailed(val failure: InviteFailure) : ContactsLoadState

/** Signed out or offline: the screen keeps what it shows, marked stale. */
object ContactsUnavailable : ContactsLoadState

/** The generation of the newest [refreshContacts]; only that one may publish its result. */
class ContactsLoadRequests {
    @Volatile
    var latest: Long = 0L
}

/**
 * [ContactsRepository.refreshContacts] in [refreshContacts]'s terms. A refresh whose result the
 * repository dropped (a newer one started, or the fetched snapshot was older) yields the cached
 * snapshot.
 */
internal suspend fun ContactsRepository.loadContacts(source: String): ContactsLoadResult =
    when (val outcome = refreshContacts(source)) {
        is SyncSuccess -> ContactsSuccess(outcome.snapshot)
        is OfferButtonState -> when (outcome.failure) {
            InviteFailure.Unauthorized -> ContactsSignedOut
            InviteFailure.NetworkError -> ContactsOffline
            else -> ContactsFailure(outcome.failure)
        }
        RepositoryLoading, ImagePayload ->
            currentAccountId()?.let { loadSnapshot(it) }?.let(::ContactsSuccess) ?: ContactsFailure(InviteFailure.Unavailable)
    }
