/*
 * Holds fifty composable lambdas as static singletons, each wrapping a content block from another
 * class under a fixed group key. Every use therefore shares one instance instead of allocating a
 * new wrapper per composition. All fifty are created together, in declaration order, the first
 * time the class is initialized, and that includes the first call to any getter. The eight getters
 * each return a field that wraps a FilesLambdas block. The table mixes blocks from LockedState,
 * ContactEntry, FilesLambdas and several INSTANCE singletons.
 */
package app.ui.files;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

public abstract class FilesComposables {
    /**
     * The integer is the lambda's group key. It must stay fixed for a given block, because the
     * composer matches groups by key across recompositions. The false argument marks the lambda as
     * not tracked.
     */
    public static final ComposableLambda lambdaCompose01 = ComposableLambdaKt.composableLambdaInstance(315737966, false, CreateLinkButtonContent.INSTANCE);
    /**
     * Most entries from here on wrap LockedState blocks. Wherever a numbered content block is
     * wrapped, its number matches the number in the field name, e.g. lambdaCompose02 wraps
     * content02.
     */
    public static final ComposableLambda lambdaCompose02 = ComposableLambdaKt.composableLambdaInstance(-442916387, false, LockedState.content02);
    public static final ComposableLambda lambdaCompose03 = ComposableLambdaKt.composableLambdaInstance(1490041309, false, LockedState.content03);
    public static final ComposableLambda lambdaCompose04 = ComposableLambdaKt.composableLambdaInstance(892243398, false, LockedState.content04);
    public static final ComposableLambda lambdaCompose05 = ComposableLambdaKt.composableLambdaInstance(-141245454, false, LockedState.content05);
    public static final ComposableLambda lambdaCompose06 = ComposableLambdaKt.composableLambdaInstance(-1566140956, false, LockedState.content06);
    public static final ComposableLambda lambdaCompose07 = ComposableLambdaKt.composableLambdaInstance(596977428, false, FilesLambdas.content07);
    /**
     * This is the only entry that wraps a ContactEntry block; the other ContactEntry blocks are
     * used by FilesPreviewComposables.
     */
    public static final ComposableLambda lambdaCompose08 = ComposableLambdaKt.composableLambdaInstance(16966227, false, ContactEntry.content08);
    public static final ComposableLambda lambdaCompose09 = ComposableLambdaKt.composableLambdaInstance(1931741208, false, FilesLambdas.content09);
    public static final ComposableLambda lambdaCompose10 = ComposableLambdaKt.composableLambdaInstance(-1340967806, false, LockedState.content10);
    public static final ComposableLambda lambdaCompose11 = ComposableLambdaKt.composableLambdaInstance(-1072275334, false, LockedState.content11);
    public static final ComposableLambda lambdaCompose12 = ComposableLambdaKt.composableLambdaInstance(331593852, false, LockedState.content12);
    public static final ComposableLambda lambdaCompose13 = ComposableLambdaKt.composableLambdaInstance(-2110619391, false, FilesLambdas.content13);
    public static final ComposableLambda lambdaCompose14 = ComposableLambdaKt.composableLambdaInstance(770357591, false, LockedState.content14);
    public static final ComposableLambda lambdaCompose15 = ComposableLambdaKt.composableLambdaInstance(-1408684798, false, FilesLambdas.content15);
    public static final ComposableLambda lambdaCompose16 = ComposableLambdaKt.composableLambdaInstance(1892291897, false, LockedState.content16);
    public static final ComposableLambda lambdaCompose17 = ComposableLambdaKt.composableLambdaInstance(1219737, false, LockedState.content17);
    public static final ComposableLambda lambdaCompose18 = ComposableLambdaKt.composableLambdaInstance(569514626, false, LockedState.content18);
    public static final ComposableLambda lambdaCompose19 = ComposableLambdaKt.composableLambdaInstance(197295138, false, LockedState.content19);
    public static final ComposableLambda lambdaCompose20 = ComposableLambdaKt.composableLambdaInstance(-1857188325, false, LockedState.content20);
    public static final ComposableLambda lambdaCompose21 = ComposableLambdaKt.composableLambdaInstance(-1661112924, false, LockedState.content21);
    public static final ComposableLambda lambdaCompose22 = ComposableLambdaKt.composableLambdaInstance(1920101957, false, FilesLambdas.content22);
    public static final ComposableLambda lambdaCompose23 = ComposableLambdaKt.composableLambdaInstance(-534249353, false, LockedState.content23);
    public static final ComposableLambda lambdaCompose24 = ComposableLambdaKt.composableLambdaInstance(719232606, false, LockedState.content24);
    public static final ComposableLambda lambdaCompose25 = ComposableLambdaKt.composableLambdaInstance(-1783686109, false, FilesLambdas.content25);
    public static final ComposableLambda lambdaCompose26 = ComposableLambdaKt.composableLambdaInstance(1978855473, false, LockedState.content26);
    public static final ComposableLambda lambdaCompose27 = ComposableLambdaKt.composableLambdaInstance(-1539864269, false, LockedState.content27);
    public static final ComposableLambda lambdaCompose28 = ComposableLambdaKt.composableLambdaInstance(-836324296, false, FilesLambdas.content28);
    public static final ComposableLambda lambdaCompose29 = ComposableLambdaKt.composableLambdaInstance(-1052341723, false, LockedState.content29);
    public static final ComposableLambda lambdaCompose30 = ComposableLambdaKt.composableLambdaInstance(1466550499, false, LockedState.content30);
    public static final ComposableLambda lambdaCompose31 = ComposableLambdaKt.composableLambdaInstance(-873875409, false, LockedState.content31);
    public static final ComposableLambda lambdaCompose32 = ComposableLambdaKt.composableLambdaInstance(1714962285, false, LockedState.content32);
    public static final ComposableLambda lambdaCompose33 = ComposableLambdaKt.composableLambdaInstance(2049864968, false, FilesLambdas.content33);
    public static final ComposableLambda lambdaCompose34 = ComposableLambdaKt.composableLambdaInstance(1936079842, false, FilesLambdas.content34);
    public static final ComposableLambda lambdaCompose35 = ComposableLambdaKt.composableLambdaInstance(-265650549, false, FilesLambdas.content35);
    public static final ComposableLambda lambdaCompose36 = ComposableLambdaKt.composableLambdaInstance(1782473207, false, LockedState.content36);
    public static final ComposableLambda lambdaCompose37 = ComposableLambdaKt.composableLambdaInstance(539209375, false, LockedState.content37);
    public static final ComposableLambda lambdaCompose38 = ComposableLambdaKt.composableLambdaInstance(-543665352, false, FilesLambdas.content38);
    /**
     * Entries 39, 41, 43 and 45 wrap singleton INSTANCE objects rather than numbered content
     * blocks, as entry 01 does.
     */
    public static final ComposableLambda lambdaCompose39 = ComposableLambdaKt.composableLambdaInstance(175564803, false, HistoryHealth.INSTANCE);
    public static final ComposableLambda lambdaCompose40 = ComposableLambdaKt.composableLambdaInstance(-956162833, false, FilesLambdas.content40);
    public static final ComposableLambda lambdaCompose41 = ComposableLambdaKt.composableLambdaInstance(2142666162, false, DevicesScreenLabels.INSTANCE);
    public static final ComposableLambda lambdaCompose42 = ComposableLambdaKt.composableLambdaInstance(1544071526, false, FilesLambdas.content42);
    public static final ComposableLambda lambdaCompose43 = ComposableLambdaKt.composableLambdaInstance(-1188567703, false, ClipboardRetryState.INSTANCE);
    public static final ComposableLambda lambdaCompose44 = ComposableLambdaKt.composableLambdaInstance(-762591806, false, FilesLambdas.content44);
    public static final ComposableLambda lambdaCompose45 = ComposableLambdaKt.composableLambdaInstance(-1525011850, false, ContactsComposables.INSTANCE);
    public static final ComposableLambda lambdaCompose46 = ComposableLambdaKt.composableLambdaInstance(1408566738, false, LockedState.content46);
    public static final ComposableLambda lambdaCompose47 = ComposableLambdaKt.composableLambdaInstance(1270827661, false, LockedState.content47);
    public static final ComposableLambda lambdaCompose48 = ComposableLambdaKt.composableLambdaInstance(-1846652, false, LockedState.content48);
    public static final ComposableLambda lambdaCompose49 = ComposableLambdaKt.composableLambdaInstance(-1141426814, false, LockedState.content49);
    public static final ComposableLambda lambdaCompose50 = ComposableLambdaKt.composableLambdaInstance(-2133147525, false, LockedState.content50);

    /**
     * Returns the shared lambdaCompose13 rather than a new wrapper, so callers that compare by
     * identity see the same object on every call.
     */
    public static ComposableLambda getEmptyStateContent() {
        return lambdaCompose13;
    }

    /**
     * Returns lambdaCompose15, the wrapper around FilesLambdas.content15. The field is static
     * final, so each call yields the same object.
     */
    public static ComposableLambda getFileRowContent() {
        return lambdaCompose15;
    }

    /**
     * Returns lambdaCompose22 (FilesLambdas.content22). The getter only reads a field, so it is
     * cheap to call inside a composable on every recomposition.
     */
    public static ComposableLambda getDownloadContent() {
        return lambdaCompose22;
    }

    /**
     * Returns lambdaCompose25 (FilesLambdas.content25). These getters name fields directly rather
     * than looking them up by key, so renaming or renumbering a field means updating its getter.
     */
    public static ComposableLambda getDeleteContent() {
        return lambdaCompose25;
    }

    /**
     * Returns lambdaCompose28 (FilesLambdas.content28).
     */
    public static ComposableLambda getCancelContent() {
        return lambdaCompose28;
    }

    /**
     * Returns lambdaCompose33 (FilesLambdas.content33).
     */
    public static ComposableLambda getRetryContent() {
        return lambdaCompose33;
    }

    /**
     * Returns lambdaCompose07, which is declared before the other exposed fields. The order does
     * not matter here, since every field exists once the class is initialized.
     */
    public static ComposableLambda getToolbarContent() {
        return lambdaCompose07;
    }

    /**
     * Returns lambdaCompose09 (FilesLambdas.content09).
     */
    public static ComposableLambda getSnackbarContent() {
        return lambdaCompose09;
    }
}
