/*
 * Cleans up once a navigation transition comes to rest on the back group's last entry, or once the
 * group has no entries. The five arguments are cast only when invoke runs, so wrong argument types
 * fail there with ClassCastException, not at construction.
 */
package app.ui.files

import androidx.compose.animation.core.Transition
import androidx.compose.runtime.State
import app.clipboard.ClipboardSubscriptionHost
import app.navigation.BackStackEntry
import app.navigation.BackStackGroup

// Prunes entries once a transition has settled (copying a cached file to a content URI, once mode 0, is FilesViewModel.copyToUri).
class CopyFileJob(
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val fourth: Any,
    private val fifth: Any,
    private val mode: Int,
) {
    suspend fun invoke() {
        when (mode) {
            else -> {
                val transition = first as Transition<*>
                val backPair = second as BackStackGroup
                @Suppress("UNCHECKED_CAST")
                val backstackColors = third as MutableMap<Any?, Any?>
                @Suppress("UNCHECKED_CAST")
                val backstack = fourth as State<List<BackStackEntry>>
                val state = fifth as ClipboardSubscriptionHost
                // Settled means the current and target states are equal, so a transition that is
                // still animating leaves everything untouched.
                if (transition.currentState == transition.targetState &&
                    (backPair.entries.lastOrNull() == null ||
                            transition.targetState == backPair.entries.lastOrNull())
                ) {
                    backstack.value.forEach { t ->
                        state.entryState().markComplete(t)
                    }
                    // filterNot builds a separate map, so removing from backstackColors in the
                    // loop never changes the map being iterated. For example, with keys a, b and c
                    // and a target key of b, only b is kept.
                    val entriesToRemove =
                        backstackColors.filterNot { it.key == (transition.targetState as BackStackEntry).key }
                    for (entry in entriesToRemove.entries) {
                        backstackColors.remove(entry.key)
                    }
                }
            }
        }
    }

}
