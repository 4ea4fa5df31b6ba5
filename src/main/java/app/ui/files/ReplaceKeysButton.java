/*
 * Renders a text button tagged files_replace_own_file_keys_confirm. When the low two bits of the
 * change value equal 2 and the composer is skipping, it skips drawing. Otherwise it remembers a
 * DeferredAction built from the view model and the dialog state, and uses it as the button's click
 * handler with a shared label.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.transfer.DeferredAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ReplaceKeysButton implements Function2 {
    public final MutableState dialogState;
    public final FilesViewModel viewModel;

    public ReplaceKeysButton(FilesViewModel filesViewModel, MutableState mutableState) {
        this.viewModel = filesViewModel;
        this.dialogState = mutableState;
    }

    @Override
    public final Object invoke(Object composer, Object changedValue) {
        Composer composer1 = (Composer) composer;
        int i = ((Number) changedValue).intValue();
        if ((i & 3) == 2 && composer1.getSkipping()) {
            composer1.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-623390467, i, -1, "com.norvale.app.ui.files.FilesScreen.<anonymous> (FilesScreen.kt:1849)");
            }
            // The replace group keys the remembered click handler, so the same instance is reused
            // across recompositions.
            composer1.startReplaceGroup(527493238);
            boolean changed = composer1.changedInstance(this.viewModel);
            Object rememberedValue = composer1.rememberedValue();
            // Only the view-model instance is checked. A new dialogState object alone does not
            // rebuild the action, so the handler keeps the dialog state it first captured.
            if (changed || rememberedValue == Composer.Companion.getEmpty()) {
                rememberedValue = new DeferredAction(20, this.viewModel, this.dialogState);
                composer1.updateRememberedValue(rememberedValue);
            }
            Function0 onClick = (Function0)rememberedValue;
            composer1.endReplaceGroup();
            // testTag exposes the button to UI tests under this exact string; renaming it breaks
            // lookups that use it.
            ButtonKt.TextButton(onClick, TestTagKt.testTag(Modifier.Companion, "files_replace_own_file_keys_confirm"), false, null, null, 
                    null, null, null, null, (Function3) FilesButtonLabels.confirmContent, composer1, 805306416, 508);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
