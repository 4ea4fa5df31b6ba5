package app.clipboard

import androidx.compose.foundation.lazy.DeferredTask
import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.DeviceRepository
import kotlin.jvm.functions.Function1
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Runs [ownerLoop] under the store's lock (the first commit's name for [EncryptedSessionStore.runLocked]). */
fun <T> EncryptedSessionStore.runExclusive(ownerLoop: () -> T): T = runLocked(ownerLoop)

/** The updater as a merged-lambda kind: kind 1 selects [event], every other kind deselects it. */
fun ClipboardStateUpdater(event: ClipboardRecentEvent, caseIndex: Int): (ClipboardUiState) -> ClipboardUiState =
    ClipboardStateUpdater(event, select = caseIndex == 1)

/**
 * The contact-offer actions of ContactOfferAction.kt as one class: kind 0 checks that [owner] is
 * still signed in, kind 1 clears the pending offers-load flag, kind 2 starts an offers refresh and
 * returns its request (null when none started).
 */
internal class ContactOfferAction(
    private val viewModel: ClipboardViewModel,
    private val owner: Account,
    private val caseIndex: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (caseIndex) {
        0 -> viewModel.ownerCheckAction(owner)()
        1 -> viewModel.clearPendingContactOffersLoadAction(owner)()
        else -> viewModel.startContactOffersRefreshAction(owner)()
    }
}

/**
 * Runs [action] under the store lock while [request] is still the view model's pending load and its
 * account is signed in (DeferredTask kind 27); false when a newer load or another account replaced it.
 */
fun ClipboardViewModel.updateForRequest(request: RecentLoad, action: () -> Any?): Boolean =
    tokenStore.runLocked(DeferredTask(this, request, action, 27)) as Boolean

/** Applies [action] (a state updater such as `p_2`) to the screen state under the store lock while [request] is current. */
fun ClipboardViewModel.updateForRequest(request: RecentLoad, action: Function1<ClipboardUiState, ClipboardUiState>): Boolean {
    val apply: () -> Any? = { uiState.update { action.invoke(it) } }
    return updateForRequest(request, apply)
}

/** The account the screen shows (its state's owner). */
var ClipboardViewModel.selectedAccount: Account?
    get() = uiState.value.accountOwner
    set(value) = uiState.update { it.copy(accountOwner = value) }

/** The first contact offer of the load still waiting for the user, if any. */
val ClipboardLoad.pendingRequest: ContactClipboardOfferResponse?
    get() = contactOffers?.firstOrNull { it.state == "pending" }

/** Waits until the own devices are loaded again ([DeviceRepository.refreshCurrentDevices]). */
suspend fun DeviceRepository.awaitDevices() = refreshCurrentDevices()

/** The own devices as last loaded. */
val DeviceRepository.folderIdsView: StateFlow<*> get() = devices

/** The ids of the devices the last send went to. */
val DeviceRepository.selectedIdsView: StateFlow<*> get() = selectedDeviceIds
