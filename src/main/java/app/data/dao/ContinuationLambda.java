/*
 * Captures an OutboxDaoImpl, a string key, a list and a no-argument callback, then, when invoked
 * with a Continuation, hands all of them to Base64Encoder.runKeyed or runBatched. The constructor
 * that built the instance fixes variant, and variant decides which of the two calls invoke makes.
 */
package app.data.dao;

import java.util.List;

import encoding.Base64Encoder;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ContinuationLambda implements Function1 {
    public final int variant;
    public final List items;
    public final Function0 callback;
    public final OutboxDaoImpl dao;
    public final String key;

    public ContinuationLambda(OutboxDaoImpl outboxDaoImpl, String str, List list, Function0 function0) {
        this.variant = 0;
        this.dao = outboxDaoImpl;
        this.key = str;
        this.items = list;
        this.callback = function0;
    }

    /**
     * Takes the same arguments as the other constructor in List-before-String order, and that
     * order alone gives variant 1, which sends invoke to runBatched.
     */
    public ContinuationLambda(OutboxDaoImpl outboxDaoImpl, List list, String str, Function0 function0) {
        this.variant = 1;
        this.dao = outboxDaoImpl;
        this.items = list;
        this.key = str;
        this.callback = function0;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.variant) {
            case 0:
                OutboxDaoImpl outboxDaoImpl = this.dao;
                // getClass() throws NullPointerException here if dao is null, before the static
                // call runs; obj must be a Continuation or the cast throws.
                outboxDaoImpl.getClass();
                return Base64Encoder.runKeyed(outboxDaoImpl, this.key, this.items, (Continuation) obj, this.callback);
            default:
                OutboxDaoImpl outboxDaoImpl2 = this.dao;
                outboxDaoImpl2.getClass();
                return Base64Encoder.runBatched(outboxDaoImpl2, this.key, this.items, (Continuation) obj, this.callback);
        }
    }
}
