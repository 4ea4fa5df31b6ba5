/*
 * A stateless composable singleton that draws the default content-copy icon with no content
 * description, tinted with the theme's onSurfaceVariant colour.
 */
package app.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ContentCopyKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CopyIconComposable implements Function2 {
    public static final CopyIconComposable INSTANCE = new CopyIconComposable();

    public CopyIconComposable() {
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int iIntValue = ((Number) obj2).intValue();
        // The body runs unless the change mask's low two bits are 2 and the composer allows
        // skipping. In that case skipToGroupEnd keeps the earlier output.
        if ((iIntValue & 3) != 2 || !composer.getSkipping()) {
            // Trace start and end are emitted in pairs, and only while tracing is active, so
            // traces stay balanced.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-230162082, iIntValue, -1, "com.pritabex.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-21.<anonymous> (ClipboardScreen.kt:2556)");
            }
            IconKt.Icon_ww6aTOc(ContentCopyKt.getContentCopy(Icons.INSTANCE.getDefault()), null, null, MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getOnSurfaceVariant_0d7_KjU(), composer, 48, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
