/*
 * Draws a single TextButton for a dialog, wired to the onClick given at construction, with its
 * enabled state set to the negation of the stored flag. Kind 0 uses ComposableSingletons.lambda17
 * as its label; every other kind uses DeviceComposables.lambda5. Nothing is remembered here, so
 * each composition passes the stored onClick straight through.
 */
package app.clipboard;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.ui.compose.DeviceComposables;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ContactDialogActionLambda implements Function2 {
    // Selects which dialog button this instance draws.
    public final int kind;
    /**
     * Handed to TextButton as is on every pass, without wrapping.
     */
    public final Function0 onClick;
    // The button is enabled only while this is false.
    public final boolean enabled;

    public ContactDialogActionLambda(int kind, Function0 onClick, boolean enabled) {
        this.kind = kind;
        this.onClick = onClick;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        switch (this.kind) {
            case 0: {
                Composer composer = (Composer) composerObject;
                int changed = ((Number) changedObject).intValue();
                // Skips re-emitting the button when the low two bits of the flags equal 2 and the
                // composer may skip.
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1328518153, changed, -1, "com.pritabex.app.ui.clipboard.ContactClipboardDialog.<anonymous> (ClipboardScreen.kt:2247)");
                    }
                    // A stored true yields a disabled button, so clicks then do not reach onClick.
                    ButtonKt.TextButton(this.onClick, null, !this.enabled, null, null, null, null, null, null, ComposableSingletons.lambda17, composer, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                Composer composer = (Composer) composerObject;
                int changed = ((Number) changedObject).intValue();
                if ((changed & 3) == 2 && composer.getSkipping()) {
                    composer.skipToGroupEnd();
                } else {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(-1662126784, changed, -1, "com.pritabex.app.ui.devices.PendingJoinRequestDialog.<anonymous> (DevicesScreen.kt:508)");
                    }
                    // Any kind other than 0, not only 1, lands here and draws the
                    // DeviceComposables.lambda5 label.
                    ButtonKt.TextButton(this.onClick, null, !this.enabled, null, null, null, null, null, null, DeviceComposables.lambda5, composer, 805306368, 506);
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
