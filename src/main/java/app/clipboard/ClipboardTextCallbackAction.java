/*
 * Wraps a one-argument callback as a no-argument action that passes the contact's id, read from
 * the holder at call time.
 */
package app.clipboard;

import app.contacts.Contact;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ClipboardTextCallbackAction implements Function0 {
    public final int kind;
    public final Function1 callback;
    public final Contact holder;

    public ClipboardTextCallbackAction(Function1 callback, Contact holder, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        // All three kinds do the same thing, so kind only decides which branch runs; any value
        // outside 0 and 1 takes the default.
        switch (this.kind) {
            case 0:
                this.callback.invoke(this.holder.getId());
                return Unit.INSTANCE;
            case 1:
                this.callback.invoke(this.holder.getId());
                return Unit.INSTANCE;
            default:
                this.callback.invoke(this.holder.getId());
                return Unit.INSTANCE;
        }
    }
}
