package app.ui.contacts

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * The accept button's click in the contacts screen's accept-invite dialog ([InviteAcceptButtonContent]):
 * kind 0 accepts the invite code held in [query] and closes the dialog ([pending] is its open flag).
 */
class ComposeAction(
    private val viewModel: ContactInviteViewModel,
    private val query: State<String>,
    private val pending: MutableState<Boolean>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                viewModel.acceptContactInvite(query.value)
                pending.value = false
            }
            else -> throw IllegalArgumentException("ComposeAction kind $kind")
        }
    }
}
