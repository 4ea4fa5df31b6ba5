/*
 * Undoes what a DisposableEffect set up when it leaves the composition; kind chooses the cleanup,
 * and target and listener hold the objects it needs. The casts rely on the creator pairing each
 * kind with matching types; a mismatch throws ClassCastException on dispose.
 */
package app.clipboard;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.lifecycle.LifecycleOwner;

import com.pritabex.app.clipboard.lifecycle.ClipboardLifecycleObserver;
import com.pritabex.app.clipboard.lifecycle.ClipboardPollJob;
import com.pritabex.app.clipboard.subscription.ClipboardObserver;
import com.pritabex.app.clipboard.subscription.ClipboardSubscriptionHost;
import com.pritabex.app.navigation.BackStackEntry;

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
                ((ClipboardPollJob) this.target).cancel();
                break;
            case 1:
                ((LifecycleOwner) this.target).getLifecycle().removeObserver((ClipboardLifecycleObserver) this.listener);
                break;
            case 2:
                ((BackStackEntry) this.target).lifecycle.removeObserver((ClipboardObserver) this.listener);
                break;
            default:
                // The list is read from the State at dispose time, so every entry it holds then is
                // released, including any added after the effect started; an empty list releases
                // nothing.
                for (BackStackEntry entry : (List<BackStackEntry>) ((State) this.target).getValue()) {
                    ((ClipboardSubscriptionHost) this.listener).getTracker().release(entry);
                }
                break;
        }
    }
}
