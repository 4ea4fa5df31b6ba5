/*
 * Renders the text preview of a saved clip in the bodyMedium style of the theme, cut off with an
 * ellipsis.
 */
package app.ui.savedclips;

import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.text.style.TextOverflow;

import com.pritabex.app.data.db.SavedClip;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class SavedClipBodyText implements Function2 {
    public final SavedClip clip;
    /**
     * Shown in place of the body for protected clips; when it is null, the fixed bullet string is
     * used instead.
     */
    public final String maskedContent;

    public SavedClipBodyText(SavedClip savedClip, String string) {
        this.clip = savedClip;
        this.maskedContent = string;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        int changed = ((Number) p2).intValue();
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1947063218, changed, -1,
                        "com.pritabex.app.ui.savedclips.SavedClipItem.<anonymous> (SavedClipsTab.kt:487)");
            }
            // A protected clip never shows getPlainBody: with maskedContent null it shows the
            // bullets, and an unprotected clip whose body is null shows an empty string. The
            // literals ellipsis, false and 2 set overflow, softWrap and maxLines.
            TextKt.Text__4IGK_g(this.clip.isProtected() ? this.maskedContent != null ? this.maskedContent : "••••••••" : this.clip.getPlainBody() != null ? this.clip.getPlainBody() : "", null, 0L, 0L, null,
                    null, null, 0L, null, null, 0L, TextOverflow.Companion.getEllipsis_gIe3tQ8(), false, 2, 0, null,
                    MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.$stable).getBodyMedium(), composer, 0, 3120, 55294);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
