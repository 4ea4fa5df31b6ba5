/*
 * Handles a tap on attach for a contact. When the selected account is one the view model reports
 * as owned, it records the pending pick and opens the system document picker for any file type.
 * Otherwise it hides the picker and shows a message.
 */
package app.ui.files

import android.content.Context
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.MutableState
import app.auth.Account
import app.contacts.Contact
import com.pritabex.app.R
import java.util.UUID

internal class AttachFileClick(
    private val viewModel: FilesViewModel,
    private val context: Context,
    private val contact: Contact,
    private val launcher: ActivityResultLauncher<Array<String>>,
    private val selectedAccount: MutableState<Account?>,
    private val pickerVisible: MutableState<Boolean>,
    private val pendingPick: MutableState<ContactFilePickerIntent?>,
    private val pendingRequestId: MutableState<String?>,
    private val pickResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val device = selectedAccount.value
        if (device != null && viewModel.isOwner(device)) {
            val contactId = contact.id
            val requestId = UUID.randomUUID().toString()
            // Each launch gets a fresh random request id, kept both inside the pick record and on
            // its own, and the previous result is cleared first.
            pendingPick.value = ContactFilePickerIntent(device, contactId, requestId)
            pendingRequestId.value = requestId
            pickResult.value = null
            pickerVisible.value = false
            launcher.launch(arrayOf("*/*"))
        } else {
            pickerVisible.value = false
            viewModel.showMessage(context.getString(R.string.files_msg_acct_contact))
        }

    }

}
