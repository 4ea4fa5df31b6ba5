package app.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import app.contacts.Contact

/**
 * Callback that writes the incoming value into [state]; [kind] selects how the value is read.
 */
class StateUpdater(
    private val state: MutableState<*>,
    private val kind: Int
) : (Any?) -> Unit {

    /**
     * A value whose type does not match the kind throws ClassCastException.
     */
    override fun invoke(value: Any?) {
        // Only writes happen through the cast, so its declared type parameter is never read back
        // here.
        @Suppress("UNCHECKED_CAST")
        val target = state as MutableState<Any?>
        // Unknown kinds fall through to the same focus handling as kind 0.
        when (kind) {
            0 -> target.value = (value as FocusState).isFocused
            1 -> target.value = value as String
            2 -> target.value = (value as Contact).contactUserId
            3 -> target.value = value as String
            4 -> target.value = value as String
            5 -> target.value = value as Boolean
            6 -> target.value = value as Boolean
            // Keeps only digits, at most four of them
            7 -> target.value = (value as String).filter { it.isDigit() }.take(4)
            // Keeps only digits, at most six of them
            8 -> target.value = (value as String).filter { it.isDigit() }.take(6)
            else -> target.value = (value as FocusState).isFocused
        }
    }
}
