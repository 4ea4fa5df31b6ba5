package app.ui.compose

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.DeviceLinkResponse
import app.auth.Account
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.repository.DeviceJoinOutcome
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.HandoffStatus
import com.pritabex.app.data.repository.InboxSyncAction
import com.pritabex.app.data.repository.RepositorySuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Devices screen: own devices, clipboard forwarding, removal, device links and pending join requests. */
class DeviceViewModel(val deviceRepository: DeviceRepository) : ViewModel() {
    val devices: StateFlow<List<CachedDevice>> = deviceRepository.devices
    val pendingJoinRequests: StateFlow<List<PendingJoinRequest>> = deviceRepository.pendingJoinRequests

    /** Ids of the other devices the clipboard is forwarded to. */
    val forwarding: StateFlow<Set<String>> = deviceRepository.selectedDeviceIds
    val isBusy = MutableStateFlow(false)
    val statusMessage = MutableStateFlow<String?>(null)
    val deviceLink = MutableStateFlow<DeviceLinkResponse?>(null)
    val approvingRequestId = MutableStateFlow<String?>(null)

    init {
        reload()
    }

    fun reload() {
        viewModelScope.launch { refresh() }
    }

    suspend fun refresh() {
        isBusy.value = true
        try {
            deviceRepository.refreshCurrentDevices()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            statusMessage.value = "Could not refresh devices"
        } finally {
            isBusy.value = false
        }
    }

    /** The current device switches its own clipboard flag; another device is added to or taken from the forwarding set. */
    fun setForwarding(device: CachedDevice, enabled: Boolean) {
        viewModelScope.launch { InboxSyncAction().sync(device, this@DeviceViewModel, enabled) }
    }

    // InboxSyncAction reaches the repository and the status line by these names.
    val batch: DeviceRepository get() = deviceRepository
    val errors = DeviceErrors(statusMessage)

    /**
     * Creates a device link and shows it; a failure shows on the status line (the first commit's
     * RepositorySuspendLambda kind 2).
     */
    fun createDeviceLink() {
        viewModelScope.launch(block = RepositorySuspendLambda(this, null, 2) as suspend CoroutineScope.() -> Unit)
    }

    // RepositorySuspendLambda kind 2 and the key-approval resume reach the link calls and the status line by these names.
    val linkRepository: DeviceRepository get() = deviceRepository
    val errorMessage: MutableStateFlow<String?> get() = statusMessage

    fun dismissDeviceLink() {
        deviceLink.value = null
    }

    /**
     * Approves (with the pairing code compared by the user as the key-grant label) or denies a
     * join request. While one answer runs, further ones are ignored.
     */
    fun respondToJoinRequest(request: PendingJoinRequest, allow: Boolean, pairingCode: String?) {
        if (approvingRequestId.value != null) return
        val owner = deviceRepository.currentOwner() ?: return
        approvingRequestId.value = request.joinRequestId
        viewModelScope.launch { answerJoinRequest(request, allow, owner, pairingCode) }
    }

    /** Sends the answer to [request] for [owner] and reports it; the approving id is cleared when it ends. */
    internal suspend fun answerJoinRequest(request: PendingJoinRequest, allow: Boolean, owner: Account, pairingCode: String?) {
        val outcome = try {
            deviceRepository.resolveJoinRequest(request, allow, owner, pairingCode?.takeIf { allow && it.isNotBlank() })
        } finally {
            approvingRequestId.value = null
        }
        // After an account switch the outcome belongs to the old account and is ignored.
        if (!deviceRepository.isCurrentOwner(owner)) return
        if (outcome == DeviceJoinOutcome.GrantApproved) pendingApproval.value = HandoffStatus(request.joinRequestId)
        statusMessage.value = when (outcome) {
            DeviceJoinOutcome.GrantApproved -> "Encrypted keys are ready. Compare the code on the joining device."
            DeviceJoinOutcome.Completed -> "${request.joiningDeviceName} ${if (allow) "allowed" else "denied"}"
            DeviceJoinOutcome.AlreadyResolved -> "This device request was already handled"
            is DeviceJoinOutcome.Failed -> outcome.message?.takeIf { it.isNotBlank() }
                ?: "Could not ${if (allow) "allow" else "deny"} this device"
        }
        if (outcome !is DeviceJoinOutcome.Failed) refresh()
    }

    /** The status line under the name `app.async.SuspendAction` (kinds 8 and 9) writes it by. */
    val message: MutableStateFlow<String?> get() = statusMessage

    /** The key-grant approval whose pairing code the user is to compare, until it is marked reviewed (`app.async.SuspendAction` kind 8). */
    val pendingApproval = MutableStateFlow<HandoffStatus?>(null)

    /** A device link whose address is to be copied once a context is at hand (`app.transfer.DeferredAction` kind 12). */
    @Volatile
    var pendingCopy: DeviceLinkResponse? = null
    val pendingCopyState = MutableStateFlow<DeviceLinkResponse?>(null)
}

/** Shows a failure's message on the devices screen's status line. */
class DeviceErrors(private val message: MutableStateFlow<String?>) {
    fun emitError(cause: Throwable?, text: String) {
        message.value = text
    }
}
