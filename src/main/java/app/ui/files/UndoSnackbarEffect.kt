package app.ui.files

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.material3.SnackbarHostState
import app.trust.ClipboardKeysetStore
import app.ui.components.KeyCollectingLambda
import app.ui.components.PaywallResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Shows an undo snackbar for each key held in [events], through the first commit's
 * [KeyCollectingLambda]: its message is [label] of the key, its action [undoText]. Undo drops the
 * held commit ([undo]'s work), any other end runs it ([commit]'s work), both through the store.
 * Keys still held when the screen leaves are committed through [flush].
 */
@Composable
fun <K : Any> UndoSnackbarEffect(
    events: ClipboardKeysetStore,
    snackbar: SnackbarHostState,
    label: (K) -> String,
    undoText: String,
    @Suppress("UNUSED_PARAMETER") undo: (K) -> Unit,
    @Suppress("UNUSED_PARAMETER") commit: (K) -> Unit,
    flush: () -> Unit,
) {
    @Suppress("UNCHECKED_CAST")
    val message = rememberUpdatedState(PaywallResult { key -> label(key as K) })
    // No close button; the undo action is always offered.
    val dismissAction = rememberUpdatedState(false)
    val undoOffered = rememberUpdatedState(true)
    val currentFlush = rememberUpdatedState(flush)
    LaunchedEffect(events, snackbar, undoText) {
        // A commit runs outside the effect, so leaving the screen does not cancel it.
        val actionScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        KeyCollectingLambda(events, message, snackbar, dismissAction, actionScope, undoOffered, undoText).invoke(this)
    }
    DisposableEffect(Unit) { onDispose { currentFlush.value() } }
}
