package app.ui.files

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.flow.Flow

/**
 * Shows an undo snackbar for each key from [events]: the undo action calls [undo], any other end
 * calls [commit]. Keys still pending when the screen leaves are committed through [flush].
 */
@Composable
fun <K> UndoSnackbarEffect(
    events: Flow<K>,
    snackbar: SnackbarHostState,
    label: (K) -> String,
    undoText: String,
    undo: (K) -> Unit,
    commit: (K) -> Unit,
    flush: () -> Unit,
) {
    val currentFlush = rememberUpdatedState(flush)
    LaunchedEffect(events, snackbar) {
        events.collect { key ->
            val result = snackbar.showSnackbar(label(key), undoText, duration = SnackbarDuration.Short)
            if (result == SnackbarResult.ActionPerformed) undo(key) else commit(key)
        }
    }
    DisposableEffect(Unit) { onDispose { currentFlush.value() } }
}
