/*
 * Binds one OwnedClipboardItem to a one-argument action, so invoking with no arguments calls the
 * action with that item. Both $id$ branches do the same thing.
 */
package app.clipboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ItemActionLambda implements Function0 {
    public final Function1 $action;
    public final int $id$;
    public final OwnedClipboardItem item;

    public ItemActionLambda(int id, OwnedClipboardItem clipboardItem, Function1 action) {
        this.$id$ = id;
        this.$action = action;
        this.item = clipboardItem;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.$id$) {
            case 0:
                // The item captured at construction is passed, not any newer value.
                this.$action.invoke(this.item);
                return Unit.INSTANCE;
            default:
                this.$action.invoke(this.item);
                return Unit.INSTANCE;
        }
    }
}
