/*
 * Holds seventeen static ComposableLambda fields, each made once when the class initializes. Each
 * wraps a body taken from AutoDownloadResult, LockedState, StartingIndicatorContent or
 * ComposableLambdaSingletons. Callers reuse these shared instances instead of allocating a lambda
 * on each composition.
 */
package app.injection;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Composable lambda singletons, each wrapped once with its compose group key.
 */
public abstract class ComposableContents {

  /**
   * The first argument is the group key that identifies the lambda to Compose; the false argument
   * marks it as untracked.
   */
  public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(-1519409369, false, AutoDownloadResult.lambda1);

  public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(-1694531671, false, AutoDownloadResult.lambda2);

  /**
   * LockedState supplies the bodies for lambda3, lambda5, lambda11 and lambda13, and
   * AutoDownloadResult supplies most of the others.
   */
  public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(-207640210, false, LockedState.lambda3);

  public static final ComposableLambda lambda4 = ComposableLambdaKt.composableLambdaInstance(1929344836, false, AutoDownloadResult.lambda4);

  public static final ComposableLambda lambda5 = ComposableLambdaKt.composableLambdaInstance(1852282287, false, LockedState.lambda5);

  /**
   * Unlike the others, lambda6 wraps a singleton instance field rather than a numbered lambda
   * field.
   */
  public static final ComposableLambda lambda6 = ComposableLambdaKt.composableLambdaInstance(-123581844, false, StartingIndicatorContent.instance);

  public static final ComposableLambda lambda7 = ComposableLambdaKt.composableLambdaInstance(1793846397, false, AutoDownloadResult.lambda7);

  public static final ComposableLambda lambda8 = ComposableLambdaKt.composableLambdaInstance(-1723381616, false, AutoDownloadResult.lambda8);

  public static final ComposableLambda lambda9 = ComposableLambdaKt.composableLambdaInstance(834954500, false, AutoDownloadResult.lambda9);

  public static final ComposableLambda lambda10 = ComposableLambdaKt.composableLambdaInstance(405296194, false, AutoDownloadResult.lambda10);

  public static final ComposableLambda lambda11 = ComposableLambdaKt.composableLambdaInstance(530451933, false, LockedState.lambda11);

  public static final ComposableLambda lambda12 = ComposableLambdaKt.composableLambdaInstance(-1029518009, false, AutoDownloadResult.lambda12);

  public static final ComposableLambda lambda13 = ComposableLambdaKt.composableLambdaInstance(315622780, false, LockedState.lambda13);

  public static final ComposableLambda lambda14 = ComposableLambdaKt.composableLambdaInstance(-1707366004, false, AutoDownloadResult.lambda14);

  public static final ComposableLambda lambda15 = ComposableLambdaKt.composableLambdaInstance(-1671171208, false, AutoDownloadResult.lambda15);

  /**
   * lambda16 and lambda17 take their bodies from ComposableLambdaSingletons.
   */
  public static final ComposableLambda lambda16 = ComposableLambdaKt.composableLambdaInstance(-611488290, false, ComposableLambdaSingletons.lambda16);

  public static final ComposableLambda lambda17 = ComposableLambdaKt.composableLambdaInstance(395434399, false, ComposableLambdaSingletons.lambda17);
}
