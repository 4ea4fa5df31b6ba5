/*
 * A stateless composable singleton that draws the default content-copy icon, described for
 * accessibility by the clipboard_copy_to_clipboard string resource.
 */
package app.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ContentCopyKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CopyLabelIconComposable implements Function2 {
    public static final CopyLabelIconComposable INSTANCE = new CopyLabelIconComposable();

    public CopyLabelIconComposable() {
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int iIntValue = ((Number) obj2).intValue();
        // The body runs unless the change mask's low two bits are 2 and the composer allows
        // skipping. Otherwise the group is skipped and the earlier output kept.
        if ((iIntValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1697131223, iIntValue, -1, "com.pritabex.app.ui.clipboard.ComposableSingletons$ClipboardScreenKt.lambda-23.<anonymous> (ClipboardScreen.kt:2568)");
            }
            // Unlike the undescribed copy icon, this one resolves its description through the
            // composer on every run, so it follows locale changes.
            IconKt.Icon_ww6aTOc(ContentCopyKt.getContentCopy(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(com.pritabex.app.R.string.clipboard_copy_to_clipboard, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
