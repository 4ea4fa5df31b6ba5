/*
 * Deferred action that first sets the expanded state to false, then passes its stored browse entry
 * to a callback.
 */
package app.ui.remotefiles;

import androidx.compose.runtime.MutableState;

import com.pritabex.app.data.model.BrowseEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class EntryClickAction implements Function0 {
    public final int variant;
    public final Function1 callback;
    public final BrowseEntry entry;
    public final MutableState expanded;

    public EntryClickAction(Function1 function1, BrowseEntry browseEntry, MutableState mutableState, int i) {
        this.variant = i;
        this.callback = function1;
        this.entry = browseEntry;
        this.expanded = mutableState;
    }

    @Override
    public final Object invoke() {
        // All three branches (0, 1 and any other value) run the same two steps, so the variant
        // does not change the outcome.
        switch (this.variant) {
            case 0:
                // Collapsing first means the state is already false when the callback runs, even
                // if the callback then throws.
                this.expanded.setValue(Boolean.FALSE);
                this.callback.invoke(this.entry);
                return Unit.INSTANCE;
            case 1:
                this.expanded.setValue(Boolean.FALSE);
                this.callback.invoke(this.entry);
                return Unit.INSTANCE;
            default:
                this.expanded.setValue(Boolean.FALSE);
                this.callback.invoke(this.entry);
                return Unit.INSTANCE;
        }
    }
}
