/*
 * Renders one of sixteen composable pieces of the settings screen, picked by the integer $id given
 * at construction. The pieces are dialog bodies, confirm buttons and preference switches. Each one
 * reads the current SettingsUiState from the shared State holder and hands user actions to the
 * SettingsViewModel through callbacks that are remembered in the composition. invoke is called by
 * Compose with a Composer and a $changed bitmask. It runs the selected branch, or skips it when
 * Compose says nothing changed, and always returns Unit.
 */
package app.settings;

import androidx.compose.material3.ButtonDefaults;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.SwitchKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.pritabex.app.data.repository.ReceiverCallbackAdapter;
import app.ui.components.PritaBexComponentsKt;
import app.ui.files.MultiActionRunner;
import app.join.ScreenSlotContent;
import app.ui.savedclips.SettingsActionRef;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;
import kotlin.text.StringsKt;

/* Composable slot lambdas of the settings screen; $id selects which slot is rendered. */
public final class SettingsScreenSlotLambda implements Function2 {
    /**
     * Branch selector read on every invoke: values 0 to 14 pick a matching case, and any other
     * value, including negatives, falls through to the default branch, which draws the logout
     * confirm button.
     */
    public final int $id;
    /**
     * Shared UI state holder; branches call getValue() during composition rather than caching a
     * snapshot, so each recomposition draws from the latest SettingsUiState.
     */
    public final State<SettingsUiState> $uiState;
    /**
     * View model that receives the button and switch callbacks; in most branches its instance
     * identity is the only key that decides whether a remembered callback is rebuilt.
     */
    public final SettingsViewModel $viewModel;

    /**
     * Stores the three captured values unchanged; no argument is checked, so a null state or view
     * model only fails later, when a branch dereferences it.
     */
    public SettingsScreenSlotLambda(State<SettingsUiState> state, SettingsViewModel settingsViewModel, int i) {
        this.$id = i;
        this.$uiState = state;
        this.$viewModel = settingsViewModel;
    }

    /**
     * Same three fields as the other constructor with the first two parameters swapped; both
     * produce identical objects, so callers can use either argument order.
     */
    public SettingsScreenSlotLambda(SettingsViewModel settingsViewModel, State<SettingsUiState> state, int i) {
        this.$id = i;
        this.$viewModel = settingsViewModel;
        this.$uiState = state;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Every branch follows one shape: cast obj to Composer and obj2 to the $changed int, then
        // either render or skip, close the trace if one was opened, and return Unit.INSTANCE.
        switch (this.$id) {
            case 0:
                Composer composer = (Composer) obj;
                int intValue = ((Number) obj2).intValue();
                // Skips only when the low two bits of $changed equal 2 and the composer reports it
                // may skip; for example 6 & 3 = 2 allows a skip, while 1 & 3 = 1 always renders.
                if ((intValue & 3) != 2 || !composer.getSkipping()) {
                    // The trace start is issued only while a trace is running, and the matching
                    // traceEventEnd below is guarded by the same check, so the start and end calls
                    // stay paired.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(105166889, intValue, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1005)");
                    }
                    // Confirm-dialog body: ActionCallback gets the state and view model and is
                    // wrapped in a remembered composable lambda, so Compose can keep that lambda
                    // across recompositions instead of allocating a new one each time.
                    PritaBexComponentsKt.DialogScrollBody(false, ComposableLambdaKt.rememberComposableLambda(-1639173570, true, new ActionCallback(this.$uiState, this.$viewModel), composer, 54), composer, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    // Skipping moves the composer past this group's stored slots, so the
                    // previously emitted UI stays in place untouched.
                    composer.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 1:
                Composer composer2 = (Composer) obj;
                int intValue2 = ((Number) obj2).intValue();
                if ((intValue2 & 3) != 2 || !composer2.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1186975176, intValue2, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1045)");
                    }
                    // Same dialog wrapper as case 0, with ResetDialogBody as the content and the
                    // same flag and mask arguments.
                    PritaBexComponentsKt.DialogScrollBody(false, ComposableLambdaKt.rememberComposableLambda(-557365283, true, new ResetDialogBody(this.$uiState, this.$viewModel), composer2, 54), composer2, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer2.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 2:
                Composer composer3 = (Composer) obj;
                int intValue3 = ((Number) obj2).intValue();
                if ((intValue3 & 3) != 2 || !composer3.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(463574526, intValue3, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1121)");
                    }
                    // The replace group bounds the remembered slot; startReplaceGroup and
                    // endReplaceGroup must stay balanced, or later slot reads in this composition
                    // go out of step.
                    composer3.startReplaceGroup(-694961823);
                    SettingsViewModel settingsViewModel = this.$viewModel;
                    boolean zChanged = composer3.changedInstance(settingsViewModel);
                    Object objRememberedValue = composer3.rememberedValue();
                    // Rebuilds the click callback when the view model instance differs from the
                    // last composition, or when nothing has been stored yet (the Empty sentinel);
                    // otherwise the stored callback is reused.
                    if (zChanged || objRememberedValue == Composer.Companion.getEmpty()) {
                        objRememberedValue = new SettingsClickAction(settingsViewModel, 7);
                        composer3.updateRememberedValue(objRememberedValue);
                    }
                    composer3.endReplaceGroup();
                    // Delete-confirm button: enabled only once deleteSavedClipsAcknowledged is
                    // true, with its content colour set to the theme's error colour and shared
                    // static button content from SettingsLambdas.
                    ButtonKt.TextButton((Function0) objRememberedValue, null, this.$uiState.getValue().deleteSavedClipsAcknowledged, null, ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L, MaterialTheme.INSTANCE.getColorScheme(composer3, MaterialTheme.$stable).getError_0d7_KjU(), 0L, 0L, composer3, ButtonDefaults.$stable << 12, 13), null, null, null, null, (Function3) SettingsLambdas.deleteButtonContent, composer3, 805306368, 490);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer3.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 3:
                Composer composer4 = (Composer) obj;
                int intValue4 = ((Number) obj2).intValue();
                if ((intValue4 & 3) != 2 || !composer4.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(288867267, intValue4, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1102)");
                    }
                    // Wraps DeleteDialogBody in the same scroll body, with the same flag and mask
                    // arguments as cases 0 and 1.
                    PritaBexComponentsKt.DialogScrollBody(false, ComposableLambdaKt.rememberComposableLambda(-1455473192, true, new DeleteDialogBody(this.$uiState, this.$viewModel), composer4, 54), composer4, 48, 1);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer4.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 4:
                Composer composer5 = (Composer) obj;
                int intValue5 = ((Number) obj2).intValue();
                if ((intValue5 & 3) != 2 || !composer5.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(116152053, intValue5, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1165)");
                    }
                    composer5.startReplaceGroup(-694892639);
                    SettingsViewModel settingsViewModel2 = this.$viewModel;
                    boolean zChanged2 = composer5.changedInstance(settingsViewModel2);
                    Object objRememberedValue2 = composer5.rememberedValue();
                    if (zChanged2 || objRememberedValue2 == Composer.Companion.getEmpty()) {
                        objRememberedValue2 = new SettingsClickAction(settingsViewModel2, 9);
                        composer5.updateRememberedValue(objRememberedValue2);
                    }
                    Function0 function0 = (Function0) objRememberedValue2;
                    // The remembered callback is cast to Function0 before the group closes, so the
                    // button below receives exactly the stored instance.
                    composer5.endReplaceGroup();
                    // Disabled while deleteLoading is true. Its label is a remembered lambda built
                    // from SendCodeButtonContent over the state holder, so the label can change
                    // with state while the button itself keeps the same callback.
                    ButtonKt.TextButton(function0, null, !this.$uiState.getValue().deleteLoading, null, ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L, MaterialTheme.INSTANCE.getColorScheme(composer5, MaterialTheme.$stable).getError_0d7_KjU(), 0L, 0L, composer5, ButtonDefaults.$stable << 12, 13), null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(-2129803534, true, new SendCodeButtonContent(this.$uiState), composer5, 54), composer5, 805306368, 490);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer5.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 5:
                Composer composer6 = (Composer) obj;
                int intValue6 = ((Number) obj2).intValue();
                if ((intValue6 & 3) != 2 || !composer6.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-273799302, intValue6, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1143)");
                    }
                    // Unlike cases 0, 1 and 3, this passes true as the first argument and masks 54
                    // and 0. VerifyEmailDialogBody supplies the content.
                    PritaBexComponentsKt.DialogScrollBody(true, ComposableLambdaKt.rememberComposableLambda(-1547734961, true, new VerifyEmailDialogBody(this.$uiState, this.$viewModel), composer6, 54), composer6, 54, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer6.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 6:
                Composer composer7 = (Composer) obj;
                int intValue7 = ((Number) obj2).intValue();
                if ((intValue7 & 3) != 2 || !composer7.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1456816837, intValue7, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1194)");
                    }
                    // Same true-flag variant of the dialog wrapper as case 5, with
                    // CodeSentDialogBody as the content.
                    PritaBexComponentsKt.DialogScrollBody(true, ComposableLambdaKt.rememberComposableLambda(1564214800, true, new CodeSentDialogBody(this.$uiState, this.$viewModel), composer7, 54), composer7, 54, 0);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer7.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 7:
                Composer composer8 = (Composer) obj;
                int intValue8 = ((Number) obj2).intValue();
                if ((intValue8 & 3) != 2 || !composer8.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-341345368, intValue8, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1457)");
                    }
                    // The switch position is read from state at composition time; toggling does
                    // not flip it locally, so the switch moves only after the view model publishes
                    // a new hideNotificationContent.
                    boolean z = this.$uiState.getValue().hideNotificationContent;
                    composer8.startReplaceGroup(97870912);
                    SettingsViewModel settingsViewModel3 = this.$viewModel;
                    boolean zChanged3 = composer8.changedInstance(settingsViewModel3);
                    Object objRememberedValue3 = composer8.rememberedValue();
                    if (zChanged3 || objRememberedValue3 == Composer.Companion.getEmpty()) {
                        // The adapter returns a function reference bound to the view model; it is
                        // cast to KFunction and then to Function1, so Switch can pass the new
                        // boolean to it.
                        objRememberedValue3 = ReceiverCallbackAdapter.Companion.create(settingsViewModel3, 22);
                        composer8.updateRememberedValue(objRememberedValue3);
                    }
                    composer8.endReplaceGroup();
                    // The trailing 124 is Compose's default mask, so only the checked value and
                    // the change callback are given explicitly here.
                    SwitchKt.Switch(z, (Function1) ((KFunction) objRememberedValue3), null, null, false, null, null, composer8, 0, 124);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer8.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 8:
                Composer composer9 = (Composer) obj;
                int intValue9 = ((Number) obj2).intValue();
                if ((intValue9 & 3) != 2 || !composer9.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1955484850, intValue9, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1515)");
                    }
                    // The switch is driven by autoDownloadIncomingFiles, using the same
                    // remember-and-adapter pattern as case 7 but a different adapter selector.
                    boolean z2 = this.$uiState.getValue().autoDownloadIncomingFiles;
                    composer9.startReplaceGroup(97945058);
                    SettingsViewModel settingsViewModel4 = this.$viewModel;
                    boolean zChanged4 = composer9.changedInstance(settingsViewModel4);
                    Object objRememberedValue4 = composer9.rememberedValue();
                    if (zChanged4 || objRememberedValue4 == Composer.Companion.getEmpty()) {
                        objRememberedValue4 = ReceiverCallbackAdapter.Companion.create(settingsViewModel4, 24);
                        composer9.updateRememberedValue(objRememberedValue4);
                    }
                    composer9.endReplaceGroup();
                    // As in case 7, the switch shows the state value and reports changes to the
                    // view model, which is then expected to update autoDownloadIncomingFiles.
                    SwitchKt.Switch(z2, (Function1) ((KFunction) objRememberedValue4), null, null, false, null, null, composer9, 0, 124);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer9.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 9:
                Composer composer10 = (Composer) obj;
                int intValue10 = ((Number) obj2).intValue();
                if ((intValue10 & 3) != 2 || !composer10.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1451444909, intValue10, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1531)");
                    }
                    composer10.startReplaceGroup(97963765);
                    SettingsViewModel settingsViewModel5 = this.$viewModel;
                    boolean zChanged5 = composer10.changedInstance(settingsViewModel5);
                    Object objRememberedValue5 = composer10.rememberedValue();
                    if (zChanged5 || objRememberedValue5 == Composer.Companion.getEmpty()) {
                        objRememberedValue5 = new SettingsClickAction(settingsViewModel5, 12);
                        composer10.updateRememberedValue(objRememberedValue5);
                    }
                    composer10.endReplaceGroup();
                    // Clear-cache button, disabled while cacheClearing is true so repeat taps are
                    // ignored during a clear. Its label is ScreenSlotContent with selector 1.
                    ButtonKt.TextButton((Function0) objRememberedValue5, null, !this.$uiState.getValue().cacheClearing, null, null, null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(940378666, true, new ScreenSlotContent(this.$uiState, 1), composer10, 54), composer10, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer10.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 10:
                Composer composer11 = (Composer) obj;
                int intValue11 = ((Number) obj2).intValue();
                if ((intValue11 & 3) != 2 || !composer11.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1212667702, intValue11, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1566)");
                    }
                    State<SettingsUiState> state = this.$uiState;
                    composer11.startReplaceGroup(98007158);
                    SettingsViewModel settingsViewModel6 = this.$viewModel;
                    // The callback is also keyed on the state holder. The non-short-circuit | runs
                    // both checks on every pass, so a new state holder or a new view model
                    // rebuilds MultiActionRunner.
                    boolean zChanged6 = composer11.changed(state) | composer11.changedInstance(settingsViewModel6);
                    Object objRememberedValue6 = composer11.rememberedValue();
                    if (zChanged6 || objRememberedValue6 == Composer.Companion.getEmpty()) {
                        objRememberedValue6 = new MultiActionRunner(7, settingsViewModel6, state);
                        composer11.updateRememberedValue(objRememberedValue6);
                    }
                    Function0 function02 = (Function0) objRememberedValue6;
                    composer11.endReplaceGroup();
                    // Enabled unless the plan or billing is loading, or the loaded plan is "free"
                    // (any case) with no plan error and salesLive false. Example: both loads
                    // false, planError null, plan "FREE", salesLive false makes the inner test
                    // true, so the button is disabled; with salesLive true it is enabled.
                    ButtonKt.TextButton(function02, null, (this.$uiState.getValue().planLoading || this.$uiState.getValue().billingLoading || (this.$uiState.getValue().planError == null && this.$uiState.getValue().plan != null && !this.$uiState.getValue().salesLive && StringsKt.equals(this.$uiState.getValue().plan, "free", true))) ? false : true, null, null, null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(-1723733945, true, new ScreenSlotContent(this.$uiState, 2), composer11, 54), composer11, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer11.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 11:
                Composer composer12 = (Composer) obj;
                int intValue12 = ((Number) obj2).intValue();
                if ((intValue12 & 3) != 2 || !composer12.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-2083990036, intValue12, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1719)");
                    }
                    composer12.startReplaceGroup(98207164);
                    SettingsViewModel settingsViewModel7 = this.$viewModel;
                    boolean zChanged7 = composer12.changedInstance(settingsViewModel7);
                    Object objRememberedValue7 = composer12.rememberedValue();
                    if (zChanged7 || objRememberedValue7 == Composer.Companion.getEmpty()) {
                        objRememberedValue7 = new SettingsActionRef(settingsViewModel7, 3);
                        composer12.updateRememberedValue(objRememberedValue7);
                    }
                    composer12.endReplaceGroup();
                    // The enabled argument is the constant false, so this button always renders
                    // disabled whatever the state. Its label still comes from ScreenSlotContent
                    // with selector 5.
                    ButtonKt.TextButton((Function0) ((KFunction) objRememberedValue7), null, false, null, null, null, null, null, null, (Function3) ComposableLambdaKt.rememberComposableLambda(1699911017, true, new ScreenSlotContent(this.$uiState, 5), composer12, 54), composer12, 805306368, 510);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer12.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 12:
                Composer composer13 = (Composer) obj;
                int intValue13 = ((Number) obj2).intValue();
                if ((intValue13 & 3) != 2 || !composer13.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-453135351, intValue13, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1743)");
                    }
                    // Analytics switch: the checked value is analyticsEnabled, and the callback is
                    // rebuilt only when the view model instance changes.
                    boolean z3 = this.$uiState.getValue().analyticsEnabled;
                    composer13.startReplaceGroup(98243481);
                    SettingsViewModel settingsViewModel8 = this.$viewModel;
                    boolean zChanged8 = composer13.changedInstance(settingsViewModel8);
                    Object objRememberedValue8 = composer13.rememberedValue();
                    if (zChanged8 || objRememberedValue8 == Composer.Companion.getEmpty()) {
                        objRememberedValue8 = ReceiverCallbackAdapter.Companion.create(settingsViewModel8, 25);
                        composer13.updateRememberedValue(objRememberedValue8);
                    }
                    composer13.endReplaceGroup();
                    // Same Switch call shape and default mask as cases 7 and 8; only the state
                    // field and the adapter selector differ.
                    SwitchKt.Switch(z3, (Function1) ((KFunction) objRememberedValue8), null, null, false, null, null, composer13, 0, 124);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer13.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 13:
                Composer composer14 = (Composer) obj;
                int intValue14 = ((Number) obj2).intValue();
                if ((intValue14 & 3) != 2 || !composer14.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-416114201, intValue14, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsScreen.kt:1316)");
                    }
                    // Mobile-data switch, driven by mobileDataAllowed and wired through the
                    // adapter with its own selector.
                    boolean z4 = this.$uiState.getValue().mobileDataAllowed;
                    composer14.startReplaceGroup(97677658);
                    SettingsViewModel settingsViewModel9 = this.$viewModel;
                    boolean zChanged9 = composer14.changedInstance(settingsViewModel9);
                    Object objRememberedValue9 = composer14.rememberedValue();
                    if (zChanged9 || objRememberedValue9 == Composer.Companion.getEmpty()) {
                        objRememberedValue9 = ReceiverCallbackAdapter.Companion.create(settingsViewModel9, 26);
                        composer14.updateRememberedValue(objRememberedValue9);
                    }
                    composer14.endReplaceGroup();
                    // The callback is stored before the group closes, so the cast here reuses the
                    // remembered instance rather than creating a new adapter.
                    SwitchKt.Switch(z4, (Function1) ((KFunction) objRememberedValue9), null, null, false, null, null, composer14, 0, 124);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer14.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            case 14:
                Composer composer15 = (Composer) obj;
                int intValue15 = ((Number) obj2).intValue();
                if ((intValue15 & 3) != 2 || !composer15.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(1373522365, intValue15, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:990)");
                    }
                    composer15.startReplaceGroup(-695146303);
                    SettingsViewModel settingsViewModel10 = this.$viewModel;
                    boolean zChanged10 = composer15.changedInstance(settingsViewModel10);
                    Object objRememberedValue10 = composer15.rememberedValue();
                    if (zChanged10 || objRememberedValue10 == Composer.Companion.getEmpty()) {
                        // The save callback is a SettingsActionRef bound to the view model,
                        // remembered inside its own replace group like the other buttons.
                        objRememberedValue10 = new SettingsActionRef(settingsViewModel10, 7);
                        composer15.updateRememberedValue(objRememberedValue10);
                    }
                    composer15.endReplaceGroup();
                    // Device-name save button, disabled while deviceNameLoading is true; its
                    // content is the shared static lambda from SettingsLambdas.
                    ButtonKt.TextButton((Function0) ((KFunction) objRememberedValue10), null, !this.$uiState.getValue().deviceNameLoading, null, null, null, null, null, null, (Function3) SettingsLambdas.deviceNameSaveButtonContent, composer15, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer15.skipToGroupEnd();
                }
                return Unit.INSTANCE;
            // Catches every $id outside 0 to 14, so an unexpected selector still renders
            // something: the logout confirm button.
            default:
                Composer composer16 = (Composer) obj;
                int intValue16 = ((Number) obj2).intValue();
                if ((intValue16 & 3) != 2 || !composer16.getSkipping()) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(279874148, intValue16, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:1022)");
                    }
                    composer16.startReplaceGroup(-695101707);
                    SettingsViewModel settingsViewModel11 = this.$viewModel;
                    boolean zChanged11 = composer16.changedInstance(settingsViewModel11);
                    Object objRememberedValue11 = composer16.rememberedValue();
                    if (zChanged11 || objRememberedValue11 == Composer.Companion.getEmpty()) {
                        objRememberedValue11 = new SettingsClickAction(settingsViewModel11, 17);
                        composer16.updateRememberedValue(objRememberedValue11);
                    }
                    composer16.endReplaceGroup();
                    // Logout confirm button, enabled only after logoutSavedClipsAcknowledged is
                    // true and coloured with the theme's error colour, mirroring the delete button
                    // in case 2.
                    ButtonKt.TextButton((Function0) objRememberedValue11, null, this.$uiState.getValue().logoutSavedClipsAcknowledged, null, ButtonDefaults.INSTANCE.textButtonColors_ro_MJ88(0L, MaterialTheme.INSTANCE.getColorScheme(composer16, MaterialTheme.$stable).getError_0d7_KjU(), 0L, 0L, composer16, ButtonDefaults.$stable << 12, 13), null, null, null, null, (Function3) SettingsLambdas.logoutButtonContent, composer16, 805306368, 490);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                } else {
                    composer16.skipToGroupEnd();
                }
                return Unit.INSTANCE;
        }
    }
}
