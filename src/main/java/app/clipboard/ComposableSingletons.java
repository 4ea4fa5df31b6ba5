/*
 * Wraps each stateless composable body in a ComposableLambda once, at class initialization, so
 * screens read a shared static field instead of allocating a new lambda on each composition. Each
 * call passes a fixed key, false for tracking, and a Function2 instance held by another class. The
 * key matches the one that body passes to traceEventStart, for example 515512396 for lambda7 and
 * ClipboardSyncPausedContent. Callers such as RecentClipboardActionLambda and
 * ContactDialogActionLambda pass fields like lambda9, lambda10 and lambda17 as button content.
 */
package app.clipboard;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class ComposableSingletons {

    /**
     * Reading a body's static field also initializes the class that holds it, such as
     * ClipboardScreenLambdas, if that class has not loaded yet.
     */
    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(-235741618, false, ClipboardScreenLambdas.lambda1);

    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(-925573108, false, ClipboardScreenLambdas.lambda2);

    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(-978229273, false, ClipboardSharedLambdas.lambda3);

    public static final ComposableLambda lambda4 = ComposableLambdaKt.composableLambdaInstance(577716945, false, ClipboardScreenLambdas.lambda4);

    public static final ComposableLambda lambda5 = ComposableLambdaKt.composableLambdaInstance(-1323145018, false, ClipboardSharedLambdas.lambda5);

    /**
     * Bodies from this package are read through INSTANCE or instance; the field name differs
     * between classes, so check each holder when adding one.
     */
    public static final ComposableLambda lambda6 = ComposableLambdaKt.composableLambdaInstance(-1481333080, false, PreparingImageItem.INSTANCE);

    /**
     * Keep this key equal to the one in ClipboardSyncPausedContent's traceEventStart call so the
     * two stay paired.
     */
    public static final ComposableLambda lambda7 = ComposableLambdaKt.composableLambdaInstance(515512396, false, ClipboardSyncPausedContent.instance);

    public static final ComposableLambda lambda8 = ComposableLambdaKt.composableLambdaInstance(-1617360377, false, ErrorContainerItem.INSTANCE);

    /**
     * Read by the kind 0 branch of RecentClipboardActionLambda as its text button's content.
     */
    public static final ComposableLambda lambda9 = ComposableLambdaKt.composableLambdaInstance(1187674662, false, ClipboardScreenLambdas.lambda9);

    /**
     * Read by the default branch of RecentClipboardActionLambda.
     */
    public static final ComposableLambda lambda10 = ComposableLambdaKt.composableLambdaInstance(-1093930140, false, ClipboardScreenLambdas.lambda10);

    public static final ComposableLambda lambda11 = ComposableLambdaKt.composableLambdaInstance(-943061505, false, ClipboardSharedLambdas.lambda11);

    public static final ComposableLambda lambda12 = ComposableLambdaKt.composableLambdaInstance(-1737165975, false, ClipboardScreenLambdas.lambda12);

    public static final ComposableLambda lambda13 = ComposableLambdaKt.composableLambdaInstance(63619742, false, ClipboardSharedLambdas.lambda13);

    public static final ComposableLambda lambda14 = ComposableLambdaKt.composableLambdaInstance(2143622270, false, ClipboardScreenLambdas.lambda14);

    public static final ComposableLambda lambda15 = ComposableLambdaKt.composableLambdaInstance(1996986910, false, ClipboardScreenLambdas.lambda15);

    public static final ComposableLambda lambda16 = ComposableLambdaKt.composableLambdaInstance(2112146918, false, ClipboardScreenLambdas.lambda16);

    /**
     * Read by the kind 0 branch of ContactDialogActionLambda as its button content.
     */
    public static final ComposableLambda lambda17 = ComposableLambdaKt.composableLambdaInstance(-1318862886, false, ClipboardScreenLambdas.lambda17);

    public static final ComposableLambda lambda18 = ComposableLambdaKt.composableLambdaInstance(195244469, false, ClipboardSharedLambdas.lambda18);

    public static final ComposableLambda lambda19 = ComposableLambdaKt.composableLambdaInstance(-1857673064, false, ClipboardSharedLambdas.lambda19);

    /**
     * This field and the four after it wrap the icon body singletons.
     */
    public static final ComposableLambda lambda20 = ComposableLambdaKt.composableLambdaInstance(833101853, false, CloseIconContent.instance);

    public static final ComposableLambda lambda21 = ComposableLambdaKt.composableLambdaInstance(-230162082, false, CopyIconComposable.INSTANCE);

    public static final ComposableLambda lambda22 = ComposableLambdaKt.composableLambdaInstance(1340194464, false, SaveClipIconComposable.INSTANCE);

    public static final ComposableLambda lambda23 = ComposableLambdaKt.composableLambdaInstance(1697131223, false, CopyLabelIconComposable.INSTANCE);

    public static final ComposableLambda lambda24 = ComposableLambdaKt.composableLambdaInstance(1302727384, false, DeleteIconComposable.INSTANCE);

    public static final ComposableLambda lambda25 = ComposableLambdaKt.composableLambdaInstance(213047709, false, ClipboardScreenLambdas.lambda25);

    public static final ComposableLambda lambda26 = ComposableLambdaKt.composableLambdaInstance(-1861610682, false, ClipboardScreenLambdas.lambda26);

    public static final ComposableLambda lambda27 = ComposableLambdaKt.composableLambdaInstance(905719202, false, ClipboardScreenLambdas.lambda27);

    public static final ComposableLambda lambda28 = ComposableLambdaKt.composableLambdaInstance(-1112419713, false, ClipboardScreenLambdas.lambda28);

}
