/*
 * Shared no-op action: running it does nothing but return Unit, so its single stateless instance
 * can be reused.
 */
package app.ui.remotefiles;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class EmptyLambda implements Function0 {
    public static final EmptyLambda INSTANCE = new EmptyLambda();

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
