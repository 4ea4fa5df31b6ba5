/*
 * Provides three composables through one private class: the action button of a file review row, a
 * decline button for a share link selection, and the share link handoff dialog body. Each
 * secondary constructor stores its arguments in untyped slots along with a kind number, and invoke
 * casts the slots back by kind. A constructor's slot order and the casts in invoke must therefore
 * change together.
 */
package app.ui.files

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.pritabex.app.data.repository.ContactItemState
import com.pritabex.app.data.repository.DeclineAction
import app.ui.components.DialogScrollBody
import app.ui.contacts.ContactActionLambda

/**
 * Slot names do not describe their contents: for kind 0, _state holds approved, _approvedState
 * holds busy and _selectionState holds repairing; for kind 1, _item holds the Context.
 */
private class FilesScreenButtons private constructor(private val kind: Int, private val _payload : Any?, private val _viewModel : Any, private val _item : Any, private val _selectionState : Any, private val _state : State<*>, private val _approvedState : Any) {
    /** Action button of a file review row. */
    constructor(reference: String?, viewModel: FilesViewModel, item: ContactItemState, approved: State<Boolean>, busy: State<Boolean>, repairing: MutableState<Boolean>) : this(0, reference, viewModel, item, repairing, approved, busy)

    /** Button that runs the decline action for a share link selection. */
    constructor(selection: ShareLinkPickerSelection, viewModel: FilesViewModel, app: Context, approved: MutableState<Boolean>, declined: MutableState<Boolean>, busy: MutableState<Boolean>) : this(1, selection, viewModel, app, approved, declined, busy)

    /** Body of the share link handoff dialog. */
    constructor(gate: LaunchGate, onChoose: Function1<*, Unit>, onDismissRequest: () -> Unit, onSelect: Function1<*, Unit>, onConfirm: () -> Unit, state: State<*>) : this(2, gate, onChoose, onDismissRequest, onConfirm, state, onSelect)

    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                val reference = _payload as String?
                val viewModel = _viewModel as FilesViewModel
                val item = _item as ContactItemState
                val approved = _state as State<Boolean>
                if (reference != null) {
                    // With a reference, the button is enabled only when readFlag(approved) is
                    // false and the view model reports the item's account as owner.
                    val enabled = !readFlag(approved) && viewModel.isOwner(item.account)
                    // remember rebuilds the click lambda only when viewModel, item or reference
                    // change.
                    val onClick = remember(viewModel, item, reference) { ContactActionLambda(viewModel, item, reference, 2) }
                    TextButton(onClick = onClick, enabled = enabled, content = FilesScreenElements.lambdaCompose17)
                } else if (item.note == null) {
                    // Without a reference or a note, the button is enabled only when
                    // readFlag(approved) is false and busy is false.
                    val enabled = !readFlag(approved) && !(_approvedState as State<Boolean>).value
                    val onClick = remember(viewModel, item) { ReviewActionCallback2(viewModel, item, 0) }
                    TextButton(onClick = onClick, enabled = enabled, content = FilesScreenElements.lambdaCompose18)
                } else {
                    val disabled = readFlag(approved)
                    val repairing = (_selectionState as MutableState<Boolean>).value
                    val onClick = remember(viewModel, item) { ReviewActionCallback2(viewModel, item, 1) }
                    // With a note, the button also needs a grant and repairing set to true; for
                    // example, a note with a null grant stays disabled whatever repairing holds.
                    TextButton(onClick = onClick, enabled = item.note != null && item.grant != null && !disabled && repairing, content = FilesScreenElements.lambdaCompose19)
                }
            }
            1 -> {
                val selection = _payload as ShareLinkPickerSelection
                val viewModel = _viewModel as FilesViewModel
                val app = _item as Context
                val approved = _selectionState as MutableState<Boolean>
                val declined = _state as MutableState<Boolean>
                val busy = _approvedState as MutableState<Boolean>
                // The lambda is keyed on selection, viewModel and app only, so the three
                // MutableState objects captured on first composition stay in use if the caller
                // later passes different ones.
                val onClick = remember(selection, viewModel, app) { DeclineAction(selection, viewModel, app, approved, declined, busy, 1) }
                TextButton(onClick = onClick, content = FilesScreenElements.lambdaCompose31)
            }
            else -> {
                // Restores the constructor's argument order: onSelect was stored in _approvedState
                // and onConfirm in _selectionState.
                DialogScrollBody(content = ContentLambda(_payload as LaunchGate, _viewModel as Function1<*, Unit>, _item as () -> Unit, _approvedState as Function1<*, Unit>, _selectionState as () -> Unit, _state))
            }
        }
    }
}
