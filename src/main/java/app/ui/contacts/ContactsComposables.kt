package app.ui.contacts

import androidx.compose.runtime.MutableState

/*
 * The contacts screen's state setters under the class name its Java pieces call
 * (ContactsComposablesKt; the screen's own file compiles to ContactsComposablesKtKt).
 */

/** Shows or hides a contacts dialog (StateUpdateAction kinds 2, 3, 5 and 6). */
fun setDialogVisible(state: MutableState<in Boolean>, visible: Boolean) {
    state.value = visible
}
