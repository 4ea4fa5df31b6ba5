package dialogs

import androidx.compose.runtime.MutableState

/** Writes a dialog's shown flag. */
fun MutableState<Boolean>.setStateValue(value: Boolean) {
    this.value = value
}
