/*
 * Two view-model extensions each launch a coroutine in viewModelScope. One reloads contacts,
 * moving the UI state to loading and then to loaded, failed or unavailable. The other prepares and
 * submits a key approval while holding the busy flag.
 */
package app.ui.contacts

import androidx.lifecycle.viewModelScope
import app.ui.compose.DeviceViewModel
import com.pritabex.app.data.repository.ContactsFailure
import com.pritabex.app.data.repository.ContactsOffline
import com.pritabex.app.data.repository.ContactsSignedOut
import com.pritabex.app.data.repository.ContactsSuccess
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun ContactInviteViewModel.refreshContacts() {
    viewModelScope.launch {
        // Only the most recent request may publish its result.
        val generation = loadRequests.latest + 1L
        // Stored before the suspending load, so a refresh started later raises latest. For
        // example, if calls 1 and 2 overlap, call 1 finishes seeing latest equal to 2 and drops
        // its result.
        loadRequests.latest = generation
        uiState.value = withLoadState(uiState.value, ContactsLoading)
        val loadState = when (val result = contactRepository.loadContacts(Instant.now().toString())) {
            is ContactsSuccess -> ContactsLoaded(result.data)
            is ContactsFailure -> ContactsLoadFailed(result.message)
            // Signed out and offline both map to the same unavailable state, which carries no
            // message.
            ContactsSignedOut, ContactsOffline -> ContactsUnavailable
        }
        if (generation == loadRequests.latest) {
            uiState.value = withLoadState(uiState.value, loadState)
        }
    }
}

internal fun DeviceViewModel.resumeKeyApproval(approvalRequestId: Long) {
    viewModelScope.launch {
        isBusy.value = true
        try {
            deviceRepository.prepareApprovalKeys()
            try {
                deviceRepository.submitKeyApproval()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not reported as a failed approval.
                throw e
            } catch (e: Exception) {
                // Report only while the same approval request is still the active one.
                if (deviceRepository.keyApproval.requestId.value == approvalRequestId) {
                    errorMessage.value =
                        "Key approval could not be resumed. The prepared keys were kept. Refresh Devices to retry."
                }
            }
        } finally {
            // Cleared on success, failure and cancellation, and also when prepareApprovalKeys
            // throws, since that call sits outside the inner try.
            isBusy.value = false
        }
    }
}
