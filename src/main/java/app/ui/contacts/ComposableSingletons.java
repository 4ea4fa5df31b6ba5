/*
 * Holds composable lambdas as static fields, each built once when the class initializes by
 * wrapping a content block from LambdaContents, OtherLambdaContents or a singleton INSTANCE in a
 * ComposableLambda. Callers read a field directly and pass it as a composable slot, as
 * SwitchableButtonContent does with contactsActionLabel, so the same instance serves every
 * composition instead of a new lambda being made each time.
 */
package app.ui.contacts;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/**
 * Abstract and made only of static fields, so it serves as a holder and is never instantiated.
 */
public abstract class ComposableSingletons {
    /**
     * The first argument is the group key the runtime uses to identify this lambda; every field
     * here passes a different key, and changing one changes the identity of the group it produces.
     * false marks the lambda as untracked, which fits a static instance whose block never changes.
     */
    public static final ComposableLambda lambda1 = ComposableLambdaKt.composableLambdaInstance(-1641921668, false, LambdaContents.lambda1Content);
    public static final ComposableLambda lambda2 = ComposableLambdaKt.composableLambdaInstance(-540718442, false, LambdaContents.lambda2Content);
    public static final ComposableLambda lambda3 = ComposableLambdaKt.composableLambdaInstance(2126114687, false, LambdaContents.lambda3Content);
    /**
     * Blocks come from two holders, LambdaContents and OtherLambdaContents; which holder supplies
     * a field does not change how it is wrapped.
     */
    public static final ComposableLambda lambda4 = ComposableLambdaKt.composableLambdaInstance(702146901, false, OtherLambdaContents.lambda4Content);
    public static final ComposableLambda lambda5 = ComposableLambdaKt.composableLambdaInstance(1071723588, false, LambdaContents.lambda5Content);
    public static final ComposableLambda inviteAcceptLabel = ComposableLambdaKt.composableLambdaInstance(914718797, false, LambdaContents.inviteAcceptLabelContent);
    /**
     * Read directly by SwitchableButtonContent branch 0 as the label of its TextButton, with no
     * cast, because the field's type already serves as a Function3 there.
     */
    public static final ComposableLambda contactsActionLabel = ComposableLambdaKt.composableLambdaInstance(-1449122865, false, LambdaContents.contactsActionLabelContent);
    public static final ComposableLambda lambda8 = ComposableLambdaKt.composableLambdaInstance(1679821076, false, OtherLambdaContents.lambda8Content);
    public static final ComposableLambda lambda9 = ComposableLambdaKt.composableLambdaInstance(-1062996092, false, OtherLambdaContents.lambda9Content);
    public static final ComposableLambda lambda10 = ComposableLambdaKt.composableLambdaInstance(334292684, false, LambdaContents.lambda10Content);
    public static final ComposableLambda lambda11 = ComposableLambdaKt.composableLambdaInstance(-1519946123, false, LambdaContents.lambda11Content);
    public static final ComposableLambda lambda12 = ComposableLambdaKt.composableLambdaInstance(-299083929, false, LambdaContents.lambda12Content);
    public static final ComposableLambda lambda13 = ComposableLambdaKt.composableLambdaInstance(-1363365624, false, OtherLambdaContents.lambda13Content);
    /**
     * Lambda14Content, Lambda20Content, Lambda21Content and Lambda29Content give their block as a
     * singleton INSTANCE rather than as a holder field; the wrapping is the same.
     */
    public static final ComposableLambda lambda14 = ComposableLambdaKt.composableLambdaInstance(-1207123446, false, Lambda14Content.INSTANCE);
    public static final ComposableLambda lambda15 = ComposableLambdaKt.composableLambdaInstance(38424528, false, LambdaContents.lambda15Content);
    public static final ComposableLambda lambda16 = ComposableLambdaKt.composableLambdaInstance(-944568849, false, LambdaContents.lambda16Content);
    public static final ComposableLambda lambda17 = ComposableLambdaKt.composableLambdaInstance(-1927562226, false, LambdaContents.lambda17Content);
    public static final ComposableLambda lambda18 = ComposableLambdaKt.composableLambdaInstance(1384411693, false, LambdaContents.lambda18Content);
    public static final ComposableLambda lambda19 = ComposableLambdaKt.composableLambdaInstance(401418316, false, LambdaContents.lambda19Content);
    public static final ComposableLambda lambda20 = ComposableLambdaKt.composableLambdaInstance(1546619954, false, Lambda20Content.INSTANCE);
    public static final ComposableLambda lambda21 = ComposableLambdaKt.composableLambdaInstance(1936302994, false, Lambda21Content.INSTANCE);
    public static final ComposableLambda lambda22 = ComposableLambdaKt.composableLambdaInstance(-1566383810, false, LambdaContents.lambda22Content);
    public static final ComposableLambda lambda23 = ComposableLambdaKt.composableLambdaInstance(-62762592, false, OtherLambdaContents.lambda23Content);
    public static final ComposableLambda lambda24 = ComposableLambdaKt.composableLambdaInstance(1529971111, false, LambdaContents.lambda24Content);
    public static final ComposableLambda lambda25 = ComposableLambdaKt.composableLambdaInstance(-419474928, false, LambdaContents.lambda25Content);
    public static final ComposableLambda lambda26 = ComposableLambdaKt.composableLambdaInstance(-1754848657, false, LambdaContents.lambda26Content);
    public static final ComposableLambda lambda27 = ComposableLambdaKt.composableLambdaInstance(1919935028, false, LambdaContents.lambda27Content);
    public static final ComposableLambda lambda28 = ComposableLambdaKt.composableLambdaInstance(-844406051, false, LambdaContents.lambda28Content);
    public static final ComposableLambda lambda29 = ComposableLambdaKt.composableLambdaInstance(1680199014, false, Lambda29Content.INSTANCE);
    /**
     * Last of thirty fields; a new lambda added here needs its own key distinct from all those
     * above.
     */
    public static final ComposableLambda lambda30 = ComposableLambdaKt.composableLambdaInstance(-1038212898, false, LambdaContents.lambda30Content);
}
