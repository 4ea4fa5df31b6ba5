/*
 * Draws a single Text showing the clipboard_sync_paused string resource, padded 16 dp horizontally
 * and 8 dp vertically, in the theme's labelMedium style and onErrorContainer color.
 * ComposableSingletons.lambda7 wraps the shared instance once, under the same key that this body
 * passes to traceEventStart, so every composition reuses one object.
 */
package app.clipboard;

import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.unit.Dp;

import com.pritabex.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ClipboardSyncPausedContent implements Function2 {

    public static final ClipboardSyncPausedContent instance = new ClipboardSyncPausedContent();

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        Composer composer = (Composer) composerObject;
        int changed = ((Number) changedObject).intValue();
        // When the low two bits of the changed flags equal 2 and the composer allows skipping,
        // nothing is emitted and the composer jumps to the group end, keeping the text from the
        // last pass.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(515512396, changed, -1, "com.pritabex.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-7.<anonymous> (ClipboardScreen.kt:1836)");
            }
            String stringResource = StringResources_androidKt.stringResource(R.string.clipboard_sync_paused, composer, 0);
            Modifier modifier = PaddingKt.padding_VpY3zN4(Modifier.Companion, Dp.constructor_impl(16), Dp.constructor_impl(8));
            MaterialTheme materialTheme = MaterialTheme.INSTANCE;
            // Both the typography and color scheme lookups below use this one stability value.
            int stable = MaterialTheme.$stable;
            TextStyle labelMedium = materialTheme.getTypography(composer, stable).getLabelMedium();
            // Only the text, modifier, color and style are supplied; the zero and null arguments
            // are left to Text's defaults by the trailing mask.
            TextKt.Text__4IGK_g(stringResource, modifier, materialTheme.getColorScheme(composer, stable).getOnErrorContainer_0d7_KjU(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, labelMedium, composer, 48, 0, 65528);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
