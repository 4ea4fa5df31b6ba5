/*
 * Draws the default more-vertical icon, with a content description from a string resource
 * formatted with the file name. When the low two bits of the change value equal 2 and the composer
 * is skipping, it skips the whole group. Otherwise it draws the icon, with trace start and end
 * calls only while tracing is active.
 */
package app.ui.files;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.MoreVertKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.pritabex.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FileOptionsIcon implements Function2 {
    public final String fileName;

    public FileOptionsIcon(String str) {
        this.fileName = str;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int i = ((Number) obj2).intValue();
        // Example: a change value of 6 gives 6 & 3 = 2, so a skipping composer draws nothing. A
        // value of 0 gives 0, so the icon is always drawn.
        if ((i & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(588288999, i, -1, "com.norvale.app.ui.files.InboxFileItem.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2317)");
            }
            IconKt.Icon_ww6aTOc(MoreVertKt.getMoreVert(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.transfer_actions_file_options, new Object[]{this.fileName}, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
