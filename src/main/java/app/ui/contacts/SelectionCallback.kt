/*
 * Selection handler keyed by kind. Kinds 0 and 1 forward a String id and then clear state. Other
 * kinds store the inverse of a Boolean in state and forward FlagUpdater built from the original
 * value.
 */
package app.ui.contacts

import androidx.compose.runtime.MutableState
import app.transfer.FlagUpdater

class SelectionCallback(
    private val kind: Int,
    private val state: MutableState<Any?>,
    private val callback: (Any) -> Unit,
) : (Any) -> Unit {
    override fun invoke(value: Any) {
        when (kind) {
            0, 1 -> {
                val id = value as String
                callback(id)
                state.value = null
            }
            else -> {
                val expanded = value as Boolean
                state.value = !expanded
                callback(FlagUpdater(expanded, 2))
            }
        }
    }
}
