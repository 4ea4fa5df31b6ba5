/*
 * Draws the leading icon of a saved clip and picks lock or bookmark, a matching label and a tint
 * from whether the clip is protected. isProtected is read three times in one pass, so the three
 * choices agree only if it returns the same value throughout.
 */
package app.ui.savedclips;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.BookmarkKt;
import androidx.compose.material.icons.filled.LockKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.graphics.vector.ImageVector;

import app.analytics.log.StringResourceHelper;

import com.pritabex.app.data.db.SavedClip;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SavedClipIcon implements Function2 {
    public final SavedClip clip;

    public SavedClipIcon(SavedClip savedClip) {
        this.clip = savedClip;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        int changed = ((Number) p2).intValue();
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1368297073, changed, -1,
                        "com.pritabex.app.ui.savedclips.SavedClipItem.<anonymous> (SavedClipsTab.kt:500)");
            }
            ImageVector icon = this.clip.isProtected() ? LockKt.getLock(Icons.INSTANCE.getDefault()) : BookmarkKt.getBookmark(Icons.INSTANCE.getDefault());
            // Each label branch goes through groupedStringResource under its own key, so a flip of
            // the protection flag replaces that group instead of reading the other branch's slots.
            String label = this.clip.isProtected() ? StringResourceHelper.groupedStringResource(composer, 1246610526, com.pritabex.app.R.string.saved_protected_clip, composer, 0) : StringResourceHelper.groupedStringResource(composer, 1246612154, com.pritabex.app.R.string.saved_saved_clip, composer, 0);
            long tint;
            if (this.clip.isProtected()) {
                // The colour-scheme read sits in a replace group keyed per branch, so switching
                // between primary and onSurfaceVariant swaps the group rather than reusing the old
                // slot.
                composer.startReplaceGroup(1246615768);
                tint = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getPrimary_0d7_KjU();
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(1246617537);
                tint = MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getOnSurfaceVariant_0d7_KjU();
                composer.endReplaceGroup();
            }
            // Mask 4 defaults only the modifier; unlike the other icons the tint bit is clear, so
            // the computed tint is used.
            IconKt.Icon_ww6aTOc(
                    icon,
                    label,
                    null,
                    tint,
                    composer,
                    0,
                    4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
