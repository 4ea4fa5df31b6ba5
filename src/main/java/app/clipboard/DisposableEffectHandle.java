/*
 * Undoes what a DisposableEffect set up when it leaves the composition; kind chooses the cleanup,
 * and target and listener hold the objects it needs. The casts rely on the creator pairing each
 * kind with matching types; a mismatch throws ClassCastException on dispose.
 */
package app.clipboard;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.compose.ComposeNavigator;

import com.pritabex.app.clipboard.lifecycle.ClipboardLifecycleObserver;
import kotlinx.coroutines.Job;

import java.util.List;

public final class DisposableEffectHandle implements DisposableEffectResult {
    // Selects which cleanup this handle performs on dispose.
    public final int kind;
    public final Object listener;
    public final Object target;

    public DisposableEffectHandle(int kind, Object target, Object listener) {
        this.kind = kind;
        this.target = target;
        this.listener = listener;
    }

    @Override
    public final void dispose() {
        switch (this.kind) {
            // Kind 0 expects a MutableState as listener and a ClipboardPollJob as target, and
            // nulls the state before cancelling the job.
            case 0:
                ((MutableState) this.listener).setValue(null);
                ((Job) this.target).cancel((java.util.concurrent.CancellationException) null);
                break;
            case 1:
                ((LifecycleOwner) this.target).getLifecycle().removeObserver((ClipboardLifecycleObserver) this.listener);
                break;
            case 2:
                ((NavBackStackEntry) this.target).getLifecycle().removeObserver((LifecycleObserver) this.listener);
                break;
            default:
                // The list is read from the State at dispose time, so every entry it holds then is
                // released, including any added after the effect started; an empty list releases
                // nothing.
                for (NavBackStackEntry entry : (List<NavBackStackEntry>) ((State) this.target).getValue()) {
                    ((ComposeNavigator) this.listener).onTransitionComplete(entry);
                }
                break;
        }
    }
}
