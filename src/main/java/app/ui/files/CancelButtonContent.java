/*
 * Renders a text button whose click handler is built once from the cancel state and then kept in
 * the composition. The button carries a test tag and takes its label from a shared composable
 * lambda. The Compose runtime calls invoke with the composer and change flags. When nothing
 * changed and skipping is allowed, the whole body is skipped.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.clipboard.StateUpdateAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class CancelButtonContent implements Function2 {
    public final MutableState $cancelState;

    public CancelButtonContent(MutableState mutableState) {
        this.$cancelState = mutableState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The low two bits equal 2 only when the caller reports no change. Together with a
        // skipping composer, that makes skipToGroupEnd reuse the previous output.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1264359318, intValue, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous> (FilesScreen.kt:1838)");
            }
            MutableState mutableState = this.$cancelState;
            composer.startReplaceGroup(527475721);
            Object rememberedValue = composer.rememberedValue();
            // This slot has no key, so the action is created on first composition and then kept. A
            // later $cancelState instance is not picked up here.
            if (rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = (Function0) new StateUpdateAction(mutableState, 14);
                composer.updateRememberedValue(rememberedValue);
            }
            composer.endReplaceGroup();
            // The test tag "files_target_cancel" is how UI tests find this button.
            ButtonKt.TextButton((Function0) rememberedValue, TestTagKt.testTag(Modifier.Companion, "files_target_cancel"), false, null, null, null, null, null, null, (Function3) FilesButtonLabels.lambdaCompose08, composer, 805306422, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
