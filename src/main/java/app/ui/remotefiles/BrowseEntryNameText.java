/*
 * Composable content that shows a browse entry's name on one line, ending in an ellipsis when the
 * name is too long.
 */
package app.ui.remotefiles;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.text.style.TextOverflow;

import com.pritabex.app.data.model.BrowseEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BrowseEntryNameText implements Function2 {
    public final BrowseEntry entry;

    public BrowseEntryNameText(BrowseEntry browseEntry) {
        this.entry = browseEntry;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The group is skipped only when the change mask's low two bits equal 2 and the composer
        // allows skipping. Otherwise the text is emitted again from the stored entry.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1319366589, intValue, -1, "com.pritabex.app.ui.remotefiles.FileListContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RemoteFilesScreen.kt:823)");
            }
            // Overflow is ellipsis, soft wrap is off and maxLines is 1, so a long name is cut on a
            // single line instead of wrapping. The other parameters keep their defaults.
            TextKt.Text__4IGK_g(this.entry.getName(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, TextOverflow.Companion.getEllipsis_gIe3tQ8(), false, 1, 0, null, null, composer, 0, 3120, 120830);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
