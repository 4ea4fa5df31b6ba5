/*
 * Sends the clipboard from a button tap, with caseIndex choosing between a direct send and a
 * contact send launched as a coroutine. Both return early while isBusy reports the current ui
 * state as busy, or when tokenStore has no current identity.
 */
package app.clipboard

import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class ClipboardReadAction(
    private val caseIndex: Int,
    private val context: Context,
    private val viewModel: ContactClipboardViewModel
) : () -> Unit {
    override fun invoke() {
        when (caseIndex) {
            0 -> {
                val clip = (context.getSystemService("clipboard") as?
                    ClipboardManager)?.primaryClip
                val state = viewModel.uiState
                if (isBusy(state.value)) return
                val ownerHint = viewModel.tokenStore.currentIdentity() ?: return
                viewModel.send(context)
            }
            else -> {
                val clip = (context.getSystemService("clipboard") as? ClipboardManager)?.primaryClip
                val storeAccessor = viewModel.tokenStore
                val state = viewModel.uiState
                if (isBusy(state.value)) return
                // The generation is bumped before the session check, so even a call that then
                // fails advances it. The new value g is passed to sendToContact together with the
                // clip read at tap time.
                viewModel.generation += 1
                val g = viewModel.generation
                if (!storeAccessor.hasSession) {
                    viewModel.showError("Not connected — check your invite link")
                    return
                }
                val ownerHint = storeAccessor.currentIdentity() ?: return
                viewModel.postState(state.value.copy(errorMessage = null, statusMessage = null, isContactTransferring = true))
                viewModel.viewModelScope.launch(
                    block = { viewModel.sendToContact(ownerHint, g, context, clip) }
                )
            }
        }
    }
}
