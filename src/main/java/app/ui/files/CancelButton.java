/*
 * Composable lambda for the contact-send cancel button: it renders a TextButton tagged
 * files_contact_send_cancel and labelled by FilesButtonLabels.lambdaCompose27. Its click runs a
 * ResetStateLambda over the two captured MutableStates, and that handler is remembered in
 * composition so recompositions reuse one instance.
 */
package app.ui.files;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class CancelButton implements Function2 {
    public final MutableState showDialog;
    public final MutableState pending;

    public CancelButton(MutableState state, MutableState pending) {
        super();
        this.showDialog=state;
        this.pending=pending;
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        
        Composer composer = (Composer) composerArg;
        
        int changed = ((Number) changedArg).intValue();

        int param = changed;
        // When the low two bits equal 2, the caller reports no change; only then, and only while
        // the composer is skipping, is the body skipped through skipToGroupEnd.
        boolean skippable = (changed & 3) == 2;

        if (!skippable || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                    ComposerKt.traceEventStart(-1612571850, 
                            param, -1, 
                            "com.pritabex.app.ui.files.FilesScreen.<anonymous>.<anonymous> (FilesScreen.kt:2015)"
                    );
            }

            composer.startReplaceGroup(835201512);
            Object value = composer.rememberedValue();
            
            // The remembered value has no keys, so the handler is built on first composition with
            // the states captured at that time and is reused for as long as this group stays in
            // composition.
            if (value == Composer.Companion.getEmpty()) {
                value = new ResetStateLambda(this.showDialog, this.pending, 1);
                composer.updateRememberedValue(value);
            }
            Function0 onCancel = (Function0) value;
            composer.endReplaceGroup();

            // The null arguments leave TextButton's optional parameters to their defaults; the
            // trailing integers are the changed and default masks of Compose's calling convention.
            ButtonKt.TextButton(
                    onCancel, 
                    TestTagKt.testTag(Modifier.Companion, "files_contact_send_cancel"), 
                    false, 
                    null, 
                    null, 
                    null, 
                    null, 
                    null, 
                    null, 
                    (Function3) FilesButtonLabels.lambdaCompose27 , 
                    composer,
                    805306422, 
                    508
            );

            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }

        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
