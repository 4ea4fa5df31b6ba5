package app.ui.contacts

import android.content.Context
import android.content.Intent
import androidx.lifecycle.viewModelScope
import app.contacts.ContactsSnapshot
import app.contacts.InviteFailure
import app.ui.files.ActionScope
import app.ui.files.FilesCallback
import app.ui.files.FilesViewModel
import com.pritabex.app.data.repository.ContactInviteFailure
import com.pritabex.app.data.repository.ContactsOutcome
import com.pritabex.app.data.repository.CreateInviteSuccess
import com.pritabex.app.data.repository.SyncSuccess
import kotlinx.coroutines.launch

/** Hands this text (an invite's join link) to the share sheet. */
internal fun String.shareText(context: Context) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, this)
    context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Revokes the invite the screen shows (InviteActions' revoke button). */
internal fun ContactInviteViewModel.revokeContactInvite() {
    val invite = createdInvite.value ?: return
    viewModelScope.launch { revokeContactInvite(invite.inviteId) }
}

/** Revokes the contact invite [inviteId]: its link and code stop working, and the shown invite goes; a failure is shown. */
internal suspend fun ContactInviteViewModel.revokeContactInvite(inviteId: String) {
    errorState.value = null
    if (!handleFailure(repository.runAccountAction { repository.api.revokeContactInvite(inviteId) })) {
        if (createdInvite.value?.inviteId == inviteId) createdInvite.value = null
    }
}

/** Creates a contact invite as the signed-in account [userId] and shows it, or the failure that stopped it. */
internal suspend fun ContactInviteViewModel.submitContactInvite(userId: String) {
    errorState.value = null
    if (repository.currentAccountId() != userId) {
        handleFailure(InviteFailure.Unauthorized)
        return
    }
    when (val created = repository.createInvite()) {
        is CreateInviteSuccess -> createdInvite.value = created.invite
        is ContactInviteFailure -> created.invite?.let { if (it is InviteFailure.Unauthorized) handleFailure(it) else errorState.value = it }
    }
}

/** Runs [block] while [action] is still the Files view model's current request ([FilesViewModel.finishRequest]). */
internal fun FilesViewModel.completeAction(action: ActionScope, block: () -> Unit) = finishRequest(action, block)

/** The contacts files can be sent to after a refresh; a failed refresh empties them and says so (FilesCallback 12). */
internal fun FilesViewModel.onContactsRefreshed(result: ContactsOutcome<ContactsSnapshot>) {
    if (result is SyncSuccess) contacts.value = result.snapshot.contacts else FilesCallback(this, 12)()
}
