package androidx.compose.animation.core

import app.clipboard.ClipboardUiState
import kotlin.jvm.functions.Function1

/**
 * The clipboard screen's state updaters under their merged name (`sendClipboardCoroutine`):
 * kinds 20 and 22 open an acknowledgement of a copied clip, which clears the earlier error so the
 * acknowledgement's own outcome is what the screen shows; kind 21 opens a snapshot load of the
 * screen (SessionSuspendLambda) the same way.
 */
class p_2(@JvmField val kind: Int) : Function1<ClipboardUiState, ClipboardUiState> {
    override fun invoke(state: ClipboardUiState): ClipboardUiState = when (kind) {
        20, 21, 22 -> state.copy(errorMessage = null)
        else -> throw IllegalArgumentException("p_2 kind $kind")
    }
}
