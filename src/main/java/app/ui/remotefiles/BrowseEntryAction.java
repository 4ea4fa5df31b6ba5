/*
 * Deferred action that passes its stored browse entry to a callback when run, then returns Unit.
 */
package app.ui.remotefiles;

import com.pritabex.app.data.model.BrowseEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BrowseEntryAction implements Function0 {
    public final int variant;
    public final Function1 callback;
    public final BrowseEntry entry;

    public BrowseEntryAction(Function1 function1, BrowseEntry browseEntry, int i) {
        this.variant = i;
        this.callback = function1;
        this.entry = browseEntry;
    }

    @Override
    public final Object invoke() {
        // All three branches (0, 1 and any other value) invoke the callback with the stored entry,
        // so the outcome does not depend on the variant.
        switch (this.variant) {
            case 0:
                this.callback.invoke(this.entry);
                return Unit.INSTANCE;
            case 1:
                this.callback.invoke(this.entry);
                return Unit.INSTANCE;
            default:
                this.callback.invoke(this.entry);
                return Unit.INSTANCE;
        }
    }
}
