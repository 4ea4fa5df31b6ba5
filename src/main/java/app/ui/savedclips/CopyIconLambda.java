/*
 * Draws the copy icon of a saved clip row. The icon never changes; only its accessible label
 * depends on a flag fixed at construction.
 */
package app.ui.savedclips;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ContentCopyKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import app.analytics.log.StringResourceHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class CopyIconLambda implements Function2 {
    /**
     * Read on every composition; because the field is final, a new instance is needed to change
     * the label.
     */
    public final boolean copyWithoutReveal;

    public CopyIconLambda(boolean z) {
        this.copyWithoutReveal = z;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        int changed = ((Number) p2).intValue();
        // Low bits equal to 2 on a skipping composer mean nothing is redrawn, and the label groups
        // keep their earlier slots.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(202059473, changed, -1,
                        "com.pritabex.app.ui.savedclips.SavedClipItem.<anonymous>.<anonymous>.<anonymous> (SavedClipsTab.kt:511)");
            }
            // The label is saved_copy when copyWithoutReveal is true and saved_reveal_before_copy
            // when it is false. Each branch has its own group key, so toggling the flag keeps the
            // slot table aligned. The mask 12 defaults modifier and tint.
            IconKt.Icon_ww6aTOc(
                    ContentCopyKt.getContentCopy(Icons.INSTANCE.getDefault()),
                    this.copyWithoutReveal ? StringResourceHelper.groupedStringResource(composer, 1444750450, com.pritabex.app.R.string.saved_copy, composer, 0) : StringResourceHelper.groupedStringResource(composer, 1444751776, com.pritabex.app.R.string.saved_reveal_before_copy, composer, 0),
                    null,
                    0L,
                    composer,
                    0,
                    12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // When skipped, the previously chosen label group is left untouched.
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
