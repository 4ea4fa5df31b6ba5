/*
 * Delays handing an owned clipboard item to a one-argument callback until it is invoked with no
 * arguments. Both kind branches run the same code. A null item makes the call a no-op; otherwise
 * the callback receives the item, its result is dropped, and Unit is returned.
 */
package app.clipboard;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ItemCallbackInvoker implements Function0 {
    /**
     * The kind is read by the switch, but neither branch behaves differently.
     */
    public final int kind;
    public final OwnedClipboardItem item;
    public final Function1 callback;

    public ItemCallbackInvoker(int kind, OwnedClipboardItem item, Function1 callback) {
        this.kind = kind;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                if (this.item != null) {
                    this.callback.invoke(this.item);
                }
                return Unit.INSTANCE;
            default:
                if (this.item != null) {
                    this.callback.invoke(this.item);
                }
                return Unit.INSTANCE;
        }
    }
}
