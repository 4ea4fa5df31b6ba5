package app.transfer

import app.auth.Account
import app.auth.EncryptedSessionStore
import app.clipboard.AccountPresentation
import app.clipboard.ClipboardViewModel
import app.ui.compose.DeviceViewModel
import app.ui.files.FilesActionLambda
import app.ui.files.FilesViewModel
import app.ui.remotefiles.ContentState
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.HandoffStatus
import com.pritabex.app.data.repository.ImportStatus
import com.pritabex.app.data.repository.SyncSuccess
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope

// The members DeferredAction's kinds reach the view models by, over their built state.

/** The session store the files actions lock and read the owner from (kinds 17 and 20). */
internal val FilesViewModel.session: EncryptedSessionStore get() = tokenStore

internal fun EncryptedSessionStore.currentOwner(): Account? = currentIdentity()

/** Kind 20: reloads [owner]'s share links into the list, as a created link's reload does. */
internal fun FilesViewModel.listShareLinks(owner: Account) {
    viewModelScope.launch { shareLinksLoaded(shareLinkRepository.listShareLinks(50, owner)) }
}

/** Kind 17: the identity the files screen works for is read again from the current session. */
internal fun FilesViewModel.updateOrganizationFromCurrentSession() {
    cachedIdentity = tokenStore.currentIdentity()
}

/** The files screen's status line (the snackbar message). */
internal val FilesViewModel.statusMessage: MutableStateFlow<String?> get() = _syncFlow

/** Whether contact files setup was confirmed; reset with the setup state (FilesActionLambda 7 and 8). */
internal val FilesViewModel.setupVerified: MutableStateFlow<Boolean> get() = ownerState

/** Setup runs while its "enableContactFiles" request is held: FilesActionLambda kind 10 checks that. */
internal fun FilesViewModel.isSetupInProgress(): Boolean = FilesActionLambda(this, 10).invoke() as Boolean

/** Kind 28: an upload failure is reported as a send failure with no recipient. */
internal fun FilesViewModel.reportError(error: Exception, phase: ImportStatus, recipient: String?) =
    reportSendFailure(error, phase, recipient)

/** Kind 26: the remote folder listing a successful browse carries. */
internal val SyncSuccess<*>.data: ContentState? get() = snapshot as? ContentState

/** Kind 6: the account session whose state is being brought in counts as the running refresh. */
internal val ClipboardViewModel.activeRefresh: AccountPresentation? get() = pendingSession

/** Kind 12 copies through the devices repository. */
internal val DeviceViewModel.repository: DeviceRepository get() = deviceRepository

/** Copies [link]'s address while the link has not expired; false when it no longer applies. */
internal fun DeviceRepository.copyIfCurrent(link: DeviceLinkResponse, copy: (String) -> Unit): Boolean {
    if (!Instant.parse(link.expiresAtUtc).isAfter(Instant.now())) return false
    copy(link.authUrl)
    return true
}

/**
 * Kind 14: approves the join request [incoming] names (no pairing code) as the devices screen answers one;
 * the approving id, which the kind set, is cleared when it ends.
 */
internal suspend fun DeviceViewModel.approveJoinRequest(incoming: HandoffStatus) {
    val request = pendingJoinRequests.value.firstOrNull { it.joinRequestId == incoming.request }
    val owner = deviceRepository.currentOwner()
    if (request == null || owner == null) approvingRequestId.value = null else answerJoinRequest(request, true, owner, null)
}
