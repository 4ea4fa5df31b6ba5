/*
 * Holds the saved clips tab's composable lambdas as static fields. Each field is built once, when
 * the class initializes, by wrapping a Function2 in an untracked ComposableLambda under a fixed
 * key. Callers such as SavedClipsTabContent read fields like lambda1 to lambda4 directly, so every
 * composition shares the same instances.
 */
package app.ui.savedclips;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Shared composable lambdas of the saved clips tab.
 */
public abstract class SavedClipsSingletons {
    /**
     * Text slot of the extended floating action button in SavedClipsTabContent.
     */
    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(
            -21732038, false, SavedClipsLambdas.lambda1);

    /**
     * The fields are not declared in numeric order; no initializer reads another field of this
     * class, so reordering them changes nothing.
     */
    public static final ComposableLambda lambda10 = ComposableLambdaKt.composableLambdaInstance(
            -1995096041, false, SavedClipsLambdas.lambda10);

    public static final ComposableLambda lambda11 = ComposableLambdaKt.composableLambdaInstance(
            -2113715862, false, SavedClipsRowLambdas.lambda11);

    public static final ComposableLambda lambda12 = ComposableLambdaKt
            .composableLambdaInstance(
                    -1775428312,
                    false,
                    SavedClipsRowLambdas.lambda12);

    public static final ComposableLambda lambda13 = ComposableLambdaKt
            .composableLambdaInstance(
                    1845005889,
                    false,
                    SavedClipsRowLambdas.lambda13);

    public static final ComposableLambda lambda14 = ComposableLambdaKt
            .composableLambdaInstance(
                    -2023406909,
                    false,
                    SavedClipsRowLambdas.lambda14);

    public static final ComposableLambda lambda15 = ComposableLambdaKt.composableLambdaInstance(
            -1375598756, false, SavedClipsLambdas.lambda15);

    public static final ComposableLambda lambda16 = ComposableLambdaKt.composableLambdaInstance(
            639794021, false, SavedClipsLambdas.lambda16);

    /**
     * Icon slot for that same button; FabIconLambda supplies one shared instance.
     */
    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(
            221804825, false, FabIconLambda.INSTANCE);

    /**
     * Content of the first text button in SavedClipsTabContent, which casts it to Function3.
     */
    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(
            2115883409, false, SavedClipsRowLambdas.lambda3);

    /**
     * Content of the second text button, which its caller also casts to Function3.
     */
    public static final ComposableLambda lambda4 = ComposableLambdaKt.composableLambdaInstance(330480147,
            false, SavedClipsRowLambdas.lambda4);

    public static final ComposableLambda lambda5 = ComposableLambdaKt.composableLambdaInstance(
            -956068904, false, SavedClipsLambdas.lambda5);

    /**
     * The key here is the same number ClipsMoreIconLambda passes to traceEventStart.
     */
    public static final ComposableLambda lambda6 = ComposableLambdaKt.composableLambdaInstance(
            -769028969,
            false,
            ClipsMoreIconLambda.INSTANCE);

    public static final ComposableLambda lambda7 = ComposableLambdaKt.composableLambdaInstance(204712409,
            false, SavedClipsLambdas.lambda7);

    public static final ComposableLambda lambda8 = ComposableLambdaKt.composableLambdaInstance(
            -1087517136, false, SavedClipsLambdas.lambda8);

    public static final ComposableLambda lambda9 = ComposableLambdaKt.composableLambdaInstance(424363151,
            false, SavedClipsLambdas.lambda9);
}
