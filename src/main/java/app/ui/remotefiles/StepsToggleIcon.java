/*
 * Composable content for an expand or collapse toggle. When expanded, it shows the expand-less
 * icon with the remote_hide_steps description. Otherwise, it shows the expand-more icon with
 * remote_show_steps_desc. The flag is final, so a changed state shows only through a new instance.
 */
package app.ui.remotefiles;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ExpandLessKt;
import androidx.compose.material.icons.filled.ExpandMoreKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import app.analytics.log.StringResourceHelper;

import com.pritabex.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class StepsToggleIcon implements Function2 {
    public final boolean expanded;

    public StepsToggleIcon(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The group is skipped only when the change mask's low two bits equal 2 and the composer
        // allows skipping. Otherwise the icon is chosen again from the flag.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1676911090, intValue, -1, "com.pritabex.app.ui.remotefiles.RemoteBrowseSetupCard.<anonymous>.<anonymous>.<anonymous>.<anonymous> (RemoteFilesScreen.kt:714)");
            }
            boolean isExpanded = this.expanded;
            Icons.Filled filled = Icons.INSTANCE.getDefault();
            ImageVector expandLess = isExpanded ? ExpandLessKt.getExpandLess(filled) : ExpandMoreKt.getExpandMore(filled);
            // The description lookup passes a separate key for each branch together with the
            // matching string id. Default mask 12 leaves the modifier and tint at their defaults.
            IconKt.Icon_ww6aTOc(expandLess, StringResourceHelper.groupedStringResource(composer, isExpanded ? -112652980 : -112651439, isExpanded ? R.string.remote_hide_steps : R.string.remote_show_steps_desc, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
