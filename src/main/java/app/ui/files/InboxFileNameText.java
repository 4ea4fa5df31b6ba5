/*
 * Shows a cached file's name as a single line of text, bold when the file is new and cut off with
 * an ellipsis when too long.
 */
package app.ui.files;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.style.TextOverflow;

import com.pritabex.app.R;
import com.pritabex.app.data.db.CachedFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class InboxFileNameText implements Function2 {
    public final CachedFile $file;

    public InboxFileNameText(CachedFile cachedFile) {
        this.$file = cachedFile;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(830154099, intValue, -1, "com.pritabex.app.ui.files.InboxFileItem.<anonymous> (FilesScreen.kt:2282)");
            }
            CachedFile cachedFile = this.$file;
            String originalFileName = cachedFile.getOriginalFileName();
            // The name falls back from the original name to the relative path, and below to the
            // files_unknown string. For example, a null original name with relative path
            // "docs/a.txt" shows "docs/a.txt".
            if (originalFileName == null) {
                originalFileName = cachedFile.getRelativePath();
            }
            // The replace group is opened whether or not the resource is read, so the group
            // structure is the same in both cases.
            composer.startReplaceGroup(-1592559433);
            String stringResource = originalFileName == null ? StringResources_androidKt.stringResource(R.string.files_unknown, composer, 0) : originalFileName;
            composer.endReplaceGroup();
            int ellipsis = TextOverflow.Companion.getEllipsis_gIe3tQ8();
            FontWeight bold = this.$file.isNew() ? FontWeight.Companion.getBold() : FontWeight.Companion.getNormal();
            // In Material3 Text's parameter order, false is softWrap and 1 is maxLines. The name
            // therefore stays on one line, and the ellipsis overflow trims it.
            TextKt.Text__4IGK_g(stringResource, null, 0L, 0L, null, bold, null, 0L, null, null, 0L, ellipsis, false, 1, 0, null, null, composer, 0, 3120, 120798);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
