/*
 * Builds a no-argument click action from a Function1 callback and a SharedFolder; invoking it
 * fetches the display name at that moment, hands it to the callback and returns Unit.
 */
package app.ui.contacts;

import app.contacts.SharedFolder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * This click action passes the folder's display name to callback. Both branches behave the same.
 */
public final class StringCallbackAction implements Function0 {
    public final int lambdaIdentity;
    public final Function1 callback;
    public final SharedFolder holder;

    public StringCallbackAction(Function1 callback, SharedFolder holder, int lambdaIdentity) {
        this.lambdaIdentity = lambdaIdentity;
        this.callback = callback;
        this.holder = holder;
    }

    @Override
    public Object invoke() {
        switch (lambdaIdentity) {
            case 0:
                // The name is fetched on each invocation rather than captured at construction, so
                // the callback gets whatever the holder reports at the time of the click.
                String name = this.holder.getDisplayName();
                this.callback.invoke(name);
                return Unit.INSTANCE;
            default:
                name = this.holder.getDisplayName();
                this.callback.invoke(name);
                return Unit.INSTANCE;
        }
    }
}
