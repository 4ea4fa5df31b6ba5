/*
 * Draws the default close icon as a shared composable lambda, with the clipboard_dismiss string as
 * its label. The lambda captures nothing, so the single static instance can serve every caller.
 * invoke skips drawing when the changed flags mark it unchanged and the composer is skipping.
 */
package app.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.CloseKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CloseIconContent implements Function2 {
    public static final CloseIconContent instance = new CloseIconContent();

    public CloseIconContent() {
    }

    @Override
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int intValue = ((Number) changedArg).intValue();
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(833101853, intValue, -1, "com.pritabex.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-20.<anonymous> (ClipboardScreen.kt:2476)");
            }
            // The string resource becomes the icon's content description, which accessibility
            // services announce. The trailing 12 sets bits 2 and 3, leaving modifier and tint at
            // their defaults.
            IconKt.Icon_ww6aTOc(CloseKt.getClose(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(com.pritabex.app.R.string.clipboard_dismiss, composer, 0), null, 0, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
