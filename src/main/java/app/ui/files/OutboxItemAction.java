/*
 * Zero-argument handler that binds an OutboxItem to a one-argument callback and uses kind to
 * choose which argument that callback receives; OutboxItemRows creates one for each row action.
 */
package app.ui.files;

import com.pritabex.app.data.db.OutboxItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class OutboxItemAction implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final OutboxItem item;

    public OutboxItemAction(Function1 callback, OutboxItem item, int kind) {
        super();
        this.kind=kind;
        this.item=item;
        this.callback=callback;
    }

    public final Object invoke() {
        switch (this.kind) {
            // Kinds 0 and 1 pass the item itself, the others its file record id.
            case 0:
            case 1:
                this.callback.invoke(this.item);
                return Unit.INSTANCE;
            default:
                // Kinds 2 and 3, which OutboxItemRows uses for open and delete, reach this branch,
                // as would any other value.
                Object fileId = this.item.getFileRecordId();
                this.callback.invoke(fileId);
                return Unit.INSTANCE;
        }
    }
}
