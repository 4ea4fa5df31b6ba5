/*
 * Creates the three ComposableLambda wrappers for the send actions once at class load, each with a
 * fixed key, tracking off and a shared body; lambda1's key matches
 * ClipboardSendActionsIconLambda's trace key.
 */
package app.clipboard;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ClipboardSendActionsSingletons {

    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(189311952, false, ClipboardSendActionsIconLambda.instance);

    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(1086884568, false, ClipboardSharedLambdas.sendActionsLambda2);

    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(-709291045, false, ClipboardSendActionsThirdLambda.instance);

}
