/*
 * Composable lambda that draws the filled Info icon. Its content description comes from the
 * files_details_for string formatted with the captured file name, so accessibility services
 * announce which file the details belong to.
 */
package app.ui.files;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.InfoKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.res.StringResources_androidKt;

import com.pritabex.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DetailsIcon implements Function2 {
    public final String fileName;

    public DetailsIcon(String $fileName) {
        super();
        this.fileName=$fileName;
    }

    public final Object invoke(Object composerArg, Object changedArg) {
        Composer $composer = (Composer) composerArg;
        int $changed = ((Number) changedArg).intValue();
        // The body is skipped only when the caller reports no change (the low bits equal 2) and
        // the composer is skipping.
        if (($changed & 3) != 2 || !$composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1110970817, $changed, -1, "com.pritabex.app.ui.files.OutboxTransferRow.<anonymous>.<anonymous>.<anonymous> (FilesScreen.kt:2411)");
            }
            Icons icons = Icons.INSTANCE;
            ImageVector infoIcon = InfoKt.getInfo(icons.getDefault());
            // The description is resolved on every run of the body, against the resources of the
            // current configuration.
            String description = StringResources_androidKt.stringResource(R.string.files_details_for, new Object[]{this.fileName}, $composer, 0);
            IconKt.Icon_ww6aTOc(infoIcon, description, null, 0L, $composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            $composer.skipToGroupEnd();
        }

        return kotlin.Unit.INSTANCE;
    }
}
