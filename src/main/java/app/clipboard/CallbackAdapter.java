/*
 * A single Function1 whose behaviour is chosen by kind at construction: 0 indexes into a list,
 * and any other value resumes a suspended
 * continuation. The expected type of target depends on kind, so a mismatched pair fails with
 * ClassCastException on the first invoke.
 */
package app.clipboard;

import android.util.Log;

import kotlin.coroutines.Continuation;

import java.util.ArrayList;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CallbackAdapter implements Function1 {
    public final int kind;
    public final Object target;

    public CallbackAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = kind;
        Object target = this.target;
        switch (i) {
            case 0: {
                // The argument is taken as a list index. get throws IndexOutOfBoundsException for
                // an index outside the list, and the call returns null when the index is in range.
                int index = ((Number) obj).intValue();
                ((ArrayList) target).get(index);
                return null;
            }
            default: {
                Throwable th2 = (Throwable) obj;
                // The throwable is not inspected; the continuation always resumes successfully
                // with Unit.
                Continuation suspendContinuation = (Continuation) target;
                Result.Companion companion = Result.Companion;
                Unit unit = Unit.INSTANCE;
                suspendContinuation.resumeWith(unit);
                return unit;
            }
        }
    }
}
