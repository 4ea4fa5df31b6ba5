/*
 * Holds four composable lambdas as static singletons with fixed group keys: three wrap
 * ContactEntry preview blocks and one wraps a FilesLambdas preview block. As in FilesComposables,
 * all four are built when the class is first initialized.
 */
package app.ui.files;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class FilesPreviewComposables {
    public static final ComposableLambda previewLambda01 = ComposableLambdaKt.composableLambdaInstance(-1664013428, false, ContactEntry.previewContent01);
    public static final ComposableLambda previewLambda02 = ComposableLambdaKt.composableLambdaInstance(1358878803, false, FilesLambdas.previewContent02);
    public static final ComposableLambda previewLambda03 = ComposableLambdaKt.composableLambdaInstance(-871546852, false, ContactEntry.previewContent03);
    public static final ComposableLambda previewLambda04 = ComposableLambdaKt.composableLambdaInstance(-685335469, false, ContactEntry.previewContent04);
}
