package app.transfer

import androidx.activity.BackEventCompat
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the back gesture's progress events for [ShareImportLambda] kind 3 while more than one
 * entry is [selected]: the gesture is marked under way and its progress kept.
 */
class SelectionProgressCollector(
    private val selected: State<List<NavBackStackEntry>>,
    private val autoCleanScheduledByRestore: MutableState<Boolean>,
    private val cleanupProgress: MutableFloatState,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (selected.value.size > 1) {
            autoCleanScheduledByRestore.value = true
            cleanupProgress.floatValue = (value as BackEventCompat).progress
        }
    }
}
