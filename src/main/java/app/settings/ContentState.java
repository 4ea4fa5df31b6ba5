/*
 * Draws one Material 3 text button for the settings screen as a composable slot invoked with a
 * Composer and a changed-flags integer. The constructor fixes a variant and a view model, and each
 * call to invoke switches on the variant to pick the click action and the label. A branch either
 * skips its group or opens a trace span, remembers a click action bound to the view model, draws
 * the button and closes the span. Three branches colour the button content with the theme's error
 * colour. The others keep the default colours.
 */
package app.settings;

import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.ui.savedclips.SettingsActionRef;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

/* Composable TextButton slots of the settings screen; variant selects which button is drawn. */
public final class ContentState implements Function2 {
    /**
     * Picks the branch in invoke and never changes after construction. Values 0 through 8 have
     * their own case, and any other value, including negatives, falls to the default branch.
     */
    public final int variant;

    /**
     * The view model that every remembered click action is built around. It is also the key that
     * decides whether a remembered action is rebuilt.
     */
    public final SettingsViewModel settingsVm;

    /**
     * Stores both arguments with no checks. A null view model is passed straight on to the click
     * action, and an unknown variant is not rejected but drawn by the default branch.
     */
    public ContentState(SettingsViewModel settingsViewModel, int i) {
        this.variant = i;
        this.settingsVm = settingsViewModel;
    }

    /**
     * Called by Compose with a Composer and a changed-flags integer, and always returns
     * Unit.INSTANCE. A first argument that is not a Composer throws ClassCastException, and a null
     * second argument throws NullPointerException when it is unboxed.
     */
    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Every case has the same shape, so a change to one usually belongs in all of them. Only
        // the group key, the action, the action's integer, the label lambda and the colours differ
        // between them.
        switch (this.variant) {
            case 0:
                Composer composer = (Composer) obj;
                int changed = ((Number) obj2).intValue();
                // Skips only when the low two bits of changed equal 2 and the composer reports
                // that skipping is allowed. For example, changed = 6 gives 6 & 3 = 2 and may skip,
                // while changed = 3 gives 3 and always recomposes. When it skips, no button is
                // emitted and the previous output is kept.
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    // The trace span is opened only while tracing runs, and the matching
                    // traceEventEnd below is guarded by the same check so the calls stay paired.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1507995674, changed, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1033)");
                    }
                    // The remembered click action lives in the slot inside this keyed group.
                    // startReplaceGroup and endReplaceGroup must stay balanced, and the read and
                    // update must stay between them, or later slots shift.
                    composer.startReplaceGroup(-695087326);
                    SettingsViewModel settingsViewModel = this.settingsVm;
                    // Reports true when this view model is a different instance from the one
                    // recorded in the previous composition. That forces a new action, so clicks
                    // never reach a stale view model.
                    boolean vmChanged = composer.changedInstance(settingsViewModel);
                    Object onClick = composer.rememberedValue();
                    // The action is built on the first composition, when the slot holds the Empty
                    // marker, or after the view model changes. Otherwise the cached instance is
                    // reused, so TextButton gets an equal onClick and can skip its own
                    // recomposition.
                    if (vmChanged || onClick == Composer.Companion.getEmpty()) {
                        onClick = new SettingsClickAction(settingsViewModel, 5);
                        composer.updateRememberedValue(onClick);
                    }
                    // Closes the group opened above before the button is emitted, so the button's
                    // own slots sit outside the remembered-action group.
                    composer.endReplaceGroup();
                    // Default colours are used here. The label comes from a shared lambda on
                    // SettingsLambdas, and the two trailing integers are Compose's changed and
                    // default masks for TextButton.
                    ButtonKt.TextButton((Function0) onClick, null, false, null, null, null, null, null, null, (Function3) SettingsLambdas.labelAtLine1033, composer, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                // Unit is returned on both the skip path and the draw path, as Function2 requires
                // a value.
                return Unit.INSTANCE;
            // Same flow as case 0, but with its own group key and label, and a SettingsClickAction
            // built with 6.
            case 1:
                Composer composer2 = (Composer) obj;
                int changed2 = ((Number) obj2).intValue();
                if ((changed2 & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-426187387, changed2, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1089)");
                    }
                    composer2.startReplaceGroup(-695009279);
                    SettingsViewModel settingsViewModel2 = this.settingsVm;
                    boolean vmChanged2 = composer2.changedInstance(settingsViewModel2);
                    Object onClick2 = composer2.rememberedValue();
                    if (vmChanged2 || onClick2 == Composer.Companion.getEmpty()) {
                        onClick2 = new SettingsClickAction(settingsViewModel2, 6);
                        composer2.updateRememberedValue(onClick2);
                    }
                    composer2.endReplaceGroup();
                    ButtonKt.TextButton((Function0) onClick2, null, false, null, null, null, null, null, null, (Function3) SettingsLambdas.labelAtLine1089, composer2, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            // Same flow, with a SettingsClickAction built with 8 and its own label lambda.
            case 2:
                Composer composer3 = (Composer) obj;
                int changed3 = ((Number) obj2).intValue();
                if ((changed3 & 3) == 2 && composer3.getSkipping()) {
                    composer3.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1324295296, changed3, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1132)");
                    }
                    composer3.startReplaceGroup(-694946272);
                    SettingsViewModel settingsViewModel3 = this.settingsVm;
                    boolean vmChanged3 = composer3.changedInstance(settingsViewModel3);
                    Object onClick3 = composer3.rememberedValue();
                    if (vmChanged3 || onClick3 == Composer.Companion.getEmpty()) {
                        onClick3 = new SettingsClickAction(settingsViewModel3, 8);
                        composer3.updateRememberedValue(onClick3);
                    }
                    composer3.endReplaceGroup();
                    ButtonKt.TextButton((Function0) onClick3, null, false, null, null, null, null, null, null, (Function3) SettingsLambdas.labelAtLine1132, composer3, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            // Same flow, with a SettingsClickAction built with 10. The group key differs from
            // every other case, so each remembered action keeps its own slot.
            case 3:
                Composer composer4 = (Composer) obj;
                int changed4 = ((Number) obj2).intValue();
                if ((changed4 & 3) == 2 && composer4.getSkipping()) {
                    composer4.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-39828489, changed4, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1183)");
                    }
                    composer4.startReplaceGroup(-694867424);
                    SettingsViewModel settingsViewModel4 = this.settingsVm;
                    boolean vmChanged4 = composer4.changedInstance(settingsViewModel4);
                    Object onClick4 = composer4.rememberedValue();
                    if (vmChanged4 || onClick4 == Composer.Companion.getEmpty()) {
                        onClick4 = new SettingsClickAction(settingsViewModel4, 10);
                        composer4.updateRememberedValue(onClick4);
                    }
                    composer4.endReplaceGroup();
                    ButtonKt.TextButton((Function0) onClick4, null, false, null, null, null, null, null, null, (Function3) SettingsLambdas.labelAtLine1183, composer4, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            // Same flow, with a SettingsClickAction built with 11 and default colours.
            case 4:
                Composer composer5 = (Composer) obj;
                int changed5 = ((Number) obj2).intValue();
                if ((changed5 & 3) == 2 && composer5.getSkipping()) {
                    composer5.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1222846024, changed5, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1234)");
                    }
                    composer5.startReplaceGroup(-694788096);
                    SettingsViewModel settingsViewModel5 = this.settingsVm;
                    boolean vmChanged5 = composer5.changedInstance(settingsViewModel5);
                    Object onClick5 = composer5.rememberedValue();
                    if (vmChanged5 || onClick5 == Composer.Companion.getEmpty()) {
                        onClick5 = new SettingsClickAction(settingsViewModel5, 11);
                        composer5.updateRememberedValue(onClick5);
                    }
                    composer5.endReplaceGroup();
                    ButtonKt.TextButton((Function0) onClick5, null, false, null, null, null, null, null, null, (Function3) SettingsLambdas.labelAtLine1234, composer5, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            // First of the three branches styled with the error colour. The action is a
            // SettingsClickAction built with 13.
            case 5:
                Composer composer6 = (Composer) obj;
                int changed6 = ((Number) obj2).intValue();
                if ((changed6 & 3) == 2 && composer6.getSkipping()) {
                    composer6.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1306224520, changed6, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1609)");
                    }
                    composer6.startReplaceGroup(98075195);
                    SettingsViewModel settingsViewModel6 = this.settingsVm;
                    boolean vmChanged6 = composer6.changedInstance(settingsViewModel6);
                    Object onClick6 = composer6.rememberedValue();
                    if (vmChanged6 || onClick6 == Composer.Companion.getEmpty()) {
                        onClick6 = new SettingsClickAction(settingsViewModel6, 13);
                        composer6.updateRememberedValue(onClick6);
                    }
                    composer6.endReplaceGroup();
                    // Passes a colours object whose content colour is the theme's error colour and
                    // whose other colours stay at their defaults. The default mask differs from
                    // the plain branches because the colours argument is supplied instead of
                    // defaulted.
                    ButtonKt.TextButton((Function0) onClick6, null, false, null, ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L, MaterialTheme.INSTANCE.getColorScheme(composer6, MaterialTheme.$stable).getError_0d7_KjU(), 0L, 0L, composer6, ButtonDefaults.$stable << 12, 13), null, null, null, null, (Function3) SettingsLambdas.errorLabelAtLine1609, composer6, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            // Unlike the SettingsClickAction branches, this one remembers a SettingsActionRef
            // built with 2.
            case 6:
                Composer composer7 = (Composer) obj;
                int changed7 = ((Number) obj2).intValue();
                if ((changed7 & 3) == 2 && composer7.getSkipping()) {
                    composer7.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(471923336, changed7, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1294)");
                    }
                    composer7.startReplaceGroup(97645434);
                    SettingsViewModel settingsViewModel7 = this.settingsVm;
                    boolean vmChanged7 = composer7.changedInstance(settingsViewModel7);
                    Object onClick7 = composer7.rememberedValue();
                    if (vmChanged7 || onClick7 == Composer.Companion.getEmpty()) {
                        // A new reference is made only on the first composition or after the view
                        // model instance changes, the same rule as the other branches.
                        onClick7 = new SettingsActionRef(settingsViewModel7, 2);
                        composer7.updateRememberedValue(onClick7);
                    }
                    composer7.endReplaceGroup();
                    // The remembered object is cast to KFunction and then to Function0 before
                    // being passed as onClick. The button calls it with no arguments.
                    ButtonKt.TextButton((Function0) ((KFunction) onClick7), null, false, null, null, null, null, null, null, (Function3) SettingsLambdas.labelAtLine1294, composer7, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            // Second error-coloured branch. It remembers a SettingsClickAction built with 15 and
            // draws its own error label lambda.
            case 7:
                Composer composer8 = (Composer) obj;
                int changed8 = ((Number) obj2).intValue();
                if ((changed8 & 3) == 2 && composer8.getSkipping()) {
                    composer8.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1357888091, changed8, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1652)");
                    }
                    composer8.startReplaceGroup(98125146);
                    SettingsViewModel settingsViewModel8 = this.settingsVm;
                    boolean vmChanged8 = composer8.changedInstance(settingsViewModel8);
                    Object onClick8 = composer8.rememberedValue();
                    if (vmChanged8 || onClick8 == Composer.Companion.getEmpty()) {
                        onClick8 = new SettingsClickAction(settingsViewModel8, 15);
                        composer8.updateRememberedValue(onClick8);
                    }
                    composer8.endReplaceGroup();
                    // Reads the colour scheme through the current composer, so the error colour
                    // follows the active MaterialTheme on each recomposition.
                    ButtonKt.TextButton((Function0) onClick8, null, false, null, ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L, MaterialTheme.INSTANCE.getColorScheme(composer8, MaterialTheme.$stable).getError_0d7_KjU(), 0L, 0L, composer8, ButtonDefaults.$stable << 12, 13), null, null, null, null, (Function3) SettingsLambdas.errorLabelAtLine1652, composer8, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            // Third error-coloured branch. It remembers a SettingsClickAction built with 16 under
            // its own group key.
            case 8:
                Composer composer9 = (Composer) obj;
                int changed9 = ((Number) obj2).intValue();
                if ((changed9 & 3) == 2 && composer9.getSkipping()) {
                    composer9.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(580122575, changed9, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1682)");
                    }
                    composer9.startReplaceGroup(98160641);
                    SettingsViewModel settingsViewModel9 = this.settingsVm;
                    boolean vmChanged9 = composer9.changedInstance(settingsViewModel9);
                    Object onClick9 = composer9.rememberedValue();
                    if (vmChanged9 || onClick9 == Composer.Companion.getEmpty()) {
                        onClick9 = new SettingsClickAction(settingsViewModel9, 16);
                        composer9.updateRememberedValue(onClick9);
                    }
                    composer9.endReplaceGroup();
                    ButtonKt.TextButton((Function0) onClick9, null, false, null, ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L, MaterialTheme.INSTANCE.getColorScheme(composer9, MaterialTheme.$stable).getError_0d7_KjU(), 0L, 0L, composer9, ButtonDefaults.$stable << 12, 13), null, null, null, null, (Function3) SettingsLambdas.errorLabelAtLine1682, composer9, 805306368, 494);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            // Catches every variant not matched above, so a mistyped variant still draws a button
            // rather than failing. That button uses a SettingsActionRef built with 4.
            default:
                Composer composer10 = (Composer) obj;
                int changed10 = ((Number) obj2).intValue();
                if ((changed10 & 3) == 2 && composer10.getSkipping()) {
                    composer10.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1304151738, changed10, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1343)");
                    }
                    composer10.startReplaceGroup(97721280);
                    SettingsViewModel settingsViewModel10 = this.settingsVm;
                    boolean vmChanged10 = composer10.changedInstance(settingsViewModel10);
                    Object onClick10 = composer10.rememberedValue();
                    if (vmChanged10 || onClick10 == Composer.Companion.getEmpty()) {
                        // Rebuilt only on the first composition or when the view model instance
                        // changes. Otherwise the stored reference is reused.
                        onClick10 = new SettingsActionRef(settingsViewModel10, 4);
                        composer10.updateRememberedValue(onClick10);
                    }
                    composer10.endReplaceGroup();
                    // Default colours and the same masks as the other plain branches, with the
                    // reference passed as onClick through the same KFunction cast.
                    ButtonKt.TextButton((Function0) ((KFunction) onClick10), null, false, null, null, null, null, null, null, (Function3) SettingsLambdas.labelAtLine1343, composer10, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
