/*
 * Renders one of three composable bodies, chosen by kind, each called with a Composer and a
 * changed-flags int: a scrolling dialog body that wraps pending-join content, a save text button
 * that needs non-empty clip text, and a settings save button whose click action is remembered per
 * view model. The constructor sets target, input and enabled once, and invoke reads them on every
 * recomposition, casting them to the types its kind expects; a kind that does not match the stored
 * objects throws ClassCastException only when invoke runs.
 */
package app.ui.compose;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import app.settings.SaveButtonContentKt;
import app.settings.SettingsViewModel;
import app.ui.savedclips.ClipEditorState;
import app.ui.savedclips.SavedClipsLabelsKt;
import app.ui.savedclips.SettingsActionRef;

import com.pritabex.app.data.model.PendingJoinRequest;

import app.ui.components.PritaBexComponentsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.reflect.KFunction;

public final class PendingJoinDialogLambda implements Function2 {
    // Selects which composable body invoke() runs.
    public final int kind;
    /**
     * Holds the request for kind 0, the click callback for kind 1 and the settings view model for
     * any other kind.
     */
    public final Object target;
    /**
     * Holds the pin string for kind 0, the clip editor state for kind 1 and a State handed to
     * SaveButtonContent for any other kind.
     */
    public final Object input;
    /**
     * Passed into the content for kind 0; for kind 1 a true value disables the button; for other
     * kinds it is used directly as the button's enabled value.
     */
    public final boolean enabled;

    /**
     * Always builds kind 0, mapping request, pin and joining onto target, input and enabled.
     */
    public PendingJoinDialogLambda(PendingJoinRequest request, String pin, boolean joining) {
        kind = 0;
        target = request;
        input = pin;
        enabled = joining;
    }

    /**
     * Takes kind as the last argument; any kind other than 0 or 1 runs the settings button body.
     */
    public PendingJoinDialogLambda(Object obj, boolean z, Object obj2, int kind) {
        this.kind = kind;
        target = obj;
        enabled = z;
        input = obj2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int intValue = ((Number) obj2).intValue();
        switch (kind) {
            case 0: {
                Composer composer = (Composer) obj;
                // When the low two bits of the flags equal 2 and the composer allows skipping,
                // nothing this body reads has changed, so the previous output is kept and no work
                // is done.
                if ((intValue & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                // Tracing only runs while a composition trace is recording; the start and end
                // calls must stay paired on every path past the skip check.
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1678680293, intValue, -1, "com.pritabex.app.ui.devices.PendingJoinRequestDialog.<anonymous> (DevicesScreen.kt:489)");
                }
                // The inner content is remembered under a fixed key, so the same lambda instance
                // is reused across recompositions and updated with the current request, pin and
                // flag.
                PritaBexComponentsKt.DialogScrollBody(false, (Function3) ComposableLambdaKt.rememberComposableLambda(37418662, true, new PendingJoinContent((PendingJoinRequest) target, (String) input, enabled), composer, 54), composer, 48, 1);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                Composer composer2 = (Composer) obj;
                if ((intValue & 3) == 2 && composer2.getSkipping()) {
                    composer2.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-160224892, intValue, -1, "com.pritabex.app.ui.savedclips.ClipEditorDialog.<anonymous> (SavedClipsTab.kt:658)");
                }
                // Enabled only when enabled is false and the clip body is non-empty; for example
                // enabled false with body "hi" gives an active button, while body "" or enabled
                // true disables it.
                ButtonKt.TextButton((Function0) target, null, !enabled && ((ClipEditorState) input).getBody().length() > 0, null, null, null, null, null, null, SavedClipsLabelsKt.getClipEditorSaveLabel(), composer2, 805306368, 506);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer3 = (Composer) obj;
                if ((intValue & 3) == 2 && composer3.getSkipping()) {
                    composer3.skipToGroupEnd();
                    return Unit.INSTANCE;
                }
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(1303874491, intValue, -1, "com.pritabex.app.ui.settings.SettingsScreen.<anonymous> (SettingsScreen.kt:975)");
                }
                SettingsViewModel settingsViewModel = (SettingsViewModel) target;
                // The replace group scopes the remembered slot, so rememberedValue reads the slot
                // that belongs to this button.
                composer3.startReplaceGroup(-695164296);
                boolean changedInstance = composer3.changedInstance(settingsViewModel);
                Object rememberedValue = composer3.rememberedValue();
                // The action is rebuilt only when a different view model instance arrives
                // (identity check) or the slot is still empty on first composition; otherwise the
                // same object is returned, so the button does not receive a new callback on each
                // pass.
                if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                    rememberedValue = new SettingsActionRef(settingsViewModel, 6);
                    composer3.updateRememberedValue(rememberedValue);
                }
                // The remembered SettingsActionRef is the Function0 the button calls.
                Function0 function0 = (Function0) rememberedValue;
                composer3.endReplaceGroup();
                Function3 composableLambdaRememberComposableLambda = SaveButtonContentKt.SaveButtonContent((State) input);
                ButtonKt.TextButton(function0, null, enabled, null, null, null, null, null, null, composableLambdaRememberComposableLambda, composer3, 805306368, 506);
                if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventEnd();
                }
                return Unit.INSTANCE;
            }
        }
    }
}
