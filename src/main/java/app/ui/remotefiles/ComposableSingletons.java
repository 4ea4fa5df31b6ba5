/*
 * Holds each lambda of the remote files screen in one static ComposableLambda, built once when the
 * class loads, so every composition reuses the same object. Each field wraps a shared lambda
 * singleton. The first argument of composableLambdaInstance is the fixed group key Compose uses to
 * find that lambda's slot, and false creates it untracked.
 */
package app.ui.remotefiles;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

// Cached composable lambdas of the remote files screen.
public abstract class ComposableSingletons {

    /**
     * Each field passes its own key. Changing a key makes Compose see the lambda as a different
     * group, so slot state already stored under the old key is not reused.
     */
    public static final ComposableLambda devicesIcon = ComposableLambdaKt.composableLambdaInstance(-1815931626, false, DevicesIconLambda.INSTANCE);

    public static final ComposableLambda emptyDevicesLabel = ComposableLambdaKt.composableLambdaInstance(-715297479, false, EmptyDevicesLabel.INSTANCE);

    public static final ComposableLambda emptyFolderLabel = ComposableLambdaKt.composableLambdaInstance(1470690654, false, EmptyFolderLabel.INSTANCE);

    public static final ComposableLambda errorLabel = ComposableLambdaKt.composableLambdaInstance(-563840343, false, ErrorLabelLambda.INSTANCE);

    public static final ComposableLambda folderIcon = ComposableLambdaKt.composableLambdaInstance(1997317752, false, FolderIconLambda.INSTANCE);

    public static final ComposableLambda remoteErrorLabel = ComposableLambdaKt.composableLambdaInstance(-788161785, false, RemoteErrorLabel.INSTANCE);

    /**
     * These three fields wrap different lambdas from RemoteFilesLabels, each under its own key:
     * INSTANCE and the static fields second and third.
     */
    public static final ComposableLambda remoteFiles = ComposableLambdaKt.composableLambdaInstance(-1676720831, false, RemoteFilesLabels.INSTANCE);

    public static final ComposableLambda remoteFilesSecond = ComposableLambdaKt.composableLambdaInstance(-1793622486, false, RemoteFilesLabels.second);

    public static final ComposableLambda remoteFilesThird = ComposableLambdaKt.composableLambdaInstance(562545030, false, RemoteFilesLabels.third);

    public static final ComposableLambda remoteOnlineLabel = ComposableLambdaKt.composableLambdaInstance(109403166, false, RemoteOnlineLabel.INSTANCE);

    public static final ComposableLambda remoteUnavailableLabel = ComposableLambdaKt.composableLambdaInstance(1061235005, false, RemoteUnavailableLabel.INSTANCE);

    public static final ComposableLambda titleItem = ComposableLambdaKt.composableLambdaInstance(873943227, false, TitleItemLambda.INSTANCE);

    /**
     * The four top bar fields wrap the first, second, third and fourth lambdas of TopBarActions.
     * Their order of declaration here is not that numbering.
     */
    public static final ComposableLambda topBarFirst = ComposableLambdaKt.composableLambdaInstance(-1244389184, false, TopBarActions.first);

    public static final ComposableLambda topBarFourth = ComposableLambdaKt.composableLambdaInstance(-1087222930, false, TopBarActions.fourth);

    public static final ComposableLambda topBarSecond = ComposableLambdaKt.composableLambdaInstance(1466284541, false, TopBarActions.second);

    public static final ComposableLambda topBarThird = ComposableLambdaKt.composableLambdaInstance(-2097275099, false, TopBarActions.third);

    public static final ComposableLambda crumb = ComposableLambdaKt.composableLambdaInstance(179155299, false, CrumbLambda.INSTANCE);

    /**
     * closeIcon, arrowBackIcon and moreIcon each wrap their own singleton lambda, as the icons
     * above do. None of them reads another field of this class.
     */
    public static final ComposableLambda closeIcon = ComposableLambdaKt.composableLambdaInstance(-2040944454, false, CloseIconLambda.INSTANCE);

    public static final ComposableLambda arrowBackIcon = ComposableLambdaKt.composableLambdaInstance(1413414066, false, ArrowBackIconLambda.INSTANCE);

    public static final ComposableLambda moreIcon = ComposableLambdaKt.composableLambdaInstance(1074872649, false, MoreIconLambda.INSTANCE);
}
