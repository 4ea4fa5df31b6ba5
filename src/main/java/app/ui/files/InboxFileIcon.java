/*
 * Draws the action icon for one cached file. A downloaded file gets an open-file icon with an
 * "open" description; any other file gets a download icon with a "keep offline" description. Both
 * descriptions take the file name as their format argument, so the spoken description names the
 * file the icon acts on.
 */
package app.ui.files;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DownloadKt;
import androidx.compose.material.icons.filled.FileOpenKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.res.StringResources_androidKt;

import com.pritabex.app.R;
import com.pritabex.app.data.db.CachedFile;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class InboxFileIcon implements Function2 {
    public final CachedFile $file;
    public final String $fileName;

    public InboxFileIcon(CachedFile cachedFile, String str) {
        this.$file = cachedFile;
        this.$fileName = str;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(2137021037, intValue, -1, "com.pritabex.app.ui.files.InboxFileItem.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2312)");
            }
            // The same isDownloaded check below picks the description. A downloaded file pairs the
            // open icon with files_open_name; any other pairs the download icon with
            // files_keep_offline.
            ImageVector fileOpen = this.$file.isDownloaded() ? FileOpenKt.getFileOpen(Icons.Filled.INSTANCE) : DownloadKt.getDownload(Icons.Filled.INSTANCE);
            String stringResource;
            if (this.$file.isDownloaded()) {
                // Each branch opens a replace group with its own key. Switching between downloaded
                // and not downloaded then swaps the group rather than reusing the other branch's
                // slots for stringResource.
                composer.startReplaceGroup(1027008143);
                stringResource = StringResources_androidKt.stringResource(R.string.files_open_name, new Object[]{this.$fileName}, composer, 0);
            } else {
                composer.startReplaceGroup(1027009810);
                stringResource = StringResources_androidKt.stringResource(R.string.files_keep_offline, new Object[]{this.$fileName}, composer, 0);
            }
            composer.endReplaceGroup();
            IconKt.Icon_ww6aTOc(fileOpen, stringResource, null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
