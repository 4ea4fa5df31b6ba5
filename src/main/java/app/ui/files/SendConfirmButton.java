/*
 * Composable lambda for the contact-send confirm button: a TextButton tagged
 * files_contact_send_confirm and labelled by FilesButtonLabels.lambdaCompose26. Its click is a
 * remembered ClipboardActionLambda2 built from the view model, the confirm intent, the context,
 * and the recipient and message states.
 */
package app.ui.files;

import android.content.Context;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.clipboard.ClipboardActionLambda2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class SendConfirmButton implements Function2 {
    public final FilesViewModel viewModel;
    public final ContactFilePickerIntent onConfirm;
    public final Context context;
    public final MutableState recipient;
    public final MutableState message;

    public SendConfirmButton(FilesViewModel $viewModel, ContactFilePickerIntent $onConfirm, Context $context, MutableState $recipient, MutableState $message) {
        super();
        this.viewModel=$viewModel;
        this.onConfirm=$onConfirm;
        this.context=$context;
        this.recipient=$recipient;
        this.message=$message;
    }

    public final Object invoke(Object composerArg, Object changedArg) {
        Composer $composer = (Composer) composerArg;
        int $changed = ((Number) changedArg).intValue();
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1906147892, $changed, -1, "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2005)");
            }
            $composer.startReplaceGroup(835181171);
            // The view model and the context are compared by identity and onConfirm by equals. The
            // three checks run in this fixed order on every composition because each one consumes
            // a composer slot.
            boolean leftVal = $composer.changedInstance(this.viewModel);
            boolean rightVal = $composer.changed(this.onConfirm);
            boolean viewModelChanged = leftVal | rightVal;
            // rightVal is reused for the context check after its first result was folded into
            // viewModelChanged, so viewModelChanged covers only the view model and onConfirm.
            rightVal = $composer.changedInstance(this.context);
            Object cachedValue = $composer.rememberedValue();
            // The handler is rebuilt when any of the three keys changed or nothing is remembered
            // yet. Recipient and message are captured but are not keys, so a new holder object on
            // its own keeps the old handler.
            if (viewModelChanged | rightVal || cachedValue == Composer.Companion.getEmpty()) {
                ClipboardActionLambda2 onClick = new ClipboardActionLambda2(
                        this.viewModel, 
                        this.onConfirm, 
                        this.context, 
                        this.recipient, 
                        this.message, 
                        4);
                $composer.updateRememberedValue(onClick);
                cachedValue = onClick;
            }
            Function0 onConfirm = (Function0) cachedValue;

            $composer.endReplaceGroup();

            Modifier modifier = Modifier.Companion;
            // The nulls leave TextButton's optional parameters to their defaults; the last two
            // integers are its changed and default masks.
            ButtonKt.TextButton((Function0) onConfirm, 
                    TestTagKt.testTag(modifier, "files_contact_send_confirm"), 
                    false,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null, 
                    (Function3) FilesButtonLabels.lambdaCompose26,
                    $composer,
                    805306416,
                    0x1fc);

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
