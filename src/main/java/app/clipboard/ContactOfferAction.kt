package app.clipboard

import androidx.lifecycle.viewModelScope
import app.auth.Account
import com.pritabex.app.data.repository.RepositoryLambda
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

/** Checks whether [account] is still the current owner. */
internal fun ClipboardViewModel.ownerCheckAction(account: Account): () -> Boolean = { isCurrentOwner(account) }

/** Clears the pending contact-offer load flag if [captured] is still the signed-in account. */
internal fun ClipboardViewModel.clearPendingContactOffersLoadAction(captured: Account): () -> Unit = {
    val current = tokenStore.currentIdentity()
    uiState.update { state ->
        if (captured == current) state.copy(pendingContactOffersLoad = false) else state
    }
}

/**
 * Starts a contact-offer refresh for [account] while the view model is active and the account is
 * current. Offers loaded for another account are dropped. Returns the new request, or null when
 * nothing was started.
 */
internal fun ClipboardViewModel.startContactOffersRefreshAction(account: Account): () -> ContactOffersRequest? = {
    val job = viewModelScope.coroutineContext[Job]
    if (job != null && job.isActive && isCurrentOwner(account)) {
        // The generation is bumped before the request is built, so each request carries a new,
        // higher number than any earlier one.
        contactOffersGeneration += 1L
        val request = ContactOffersRequest(account, contactOffersGeneration)
        activeContactOffersRequest = request
        applyForAccount(account, RepositoryLambda(18))
        // The refresh time is recorded when the refresh starts, not when it completes.
        lastContactOffersRefreshAt = System.currentTimeMillis()
        // If the loaded account differs, the offers, the pending, unknown and failed id sets, and
        // hasMore are cleared so no data from another account is shown.
        val sameAccount = loadedAccount == account
        publishState(
            uiState.value.copy(
                isLoading = true,
                errorMessage = null,
                contactClipboardOffers =
                    if (sameAccount) uiState.value.contactClipboardOffers else emptyList(),
                pendingContactAckOfferIds =
                    if (sameAccount) uiState.value.pendingContactAckOfferIds else emptySet(),
                contactApplyUnknownOfferIds =
                    if (sameAccount) uiState.value.contactApplyUnknownOfferIds else emptySet(),
                contactAckFailureOfferIds =
                    if (sameAccount) uiState.value.contactAckFailureOfferIds else emptySet(),
                contactClipboardHasMore = sameAccount && uiState.value.contactClipboardHasMore,
            ),
        )
        request
    } else {
        // Returns null without changing any state when the scope's job is missing or inactive, or
        // when the account is no longer current.
        null
    }
}
