/*
 * Deferred action that reports a fixed boolean to a callback when run. Variant 0 passes false, and
 * any other variant, such as 1 or -1, passes true.
 */
package app.ui.remotefiles;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BooleanCallbackAction implements Function0 {
    public final int variant;
    public final Function1 callback;

    public BooleanCallbackAction(Function1 function1, int i) {
        this.variant = i;
        this.callback = function1;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                this.callback.invoke(Boolean.FALSE);
                return Unit.INSTANCE;
            default:
                this.callback.invoke(Boolean.TRUE);
                return Unit.INSTANCE;
        }
    }
}
