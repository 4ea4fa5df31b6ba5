/*
 * Draws the eye icon of a show/hide toggle; its look follows a shared Boolean state.
 */
package app.ui.savedclips;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.VisibilityKt;
import androidx.compose.material.icons.filled.VisibilityOffKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;

import app.analytics.log.StringResourceHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class VisibilityToggleIcon implements Function2 {
    /**
     * Only read here; because the read happens during composition, a change to the state makes
     * this lambda recompose.
     */
    public final MutableState<Boolean> visible;

    public VisibilityToggleIcon(MutableState<Boolean> mutableState) {
        this.visible = mutableState;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        int changed = ((Number) p2).intValue();
        // Low bits equal to 2 on a skipping composer mean the body is skipped and the state is not
        // read.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(997417898, changed, -1,
                        "com.pritabex.app.ui.savedclips.ClipEditorDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SavedClipsTab.kt:618)");
            }
            // The icon shows the action rather than the state: true gives the VisibilityOff icon
            // with the hide label, and false the Visibility icon with the show label. The state is
            // read twice, once for each choice, and mask 12 leaves modifier and tint at their
            // defaults.
            IconKt.Icon_ww6aTOc(
                    ((Boolean) this.visible.getValue()).booleanValue() ? VisibilityOffKt.getVisibilityOff(Icons.INSTANCE.getDefault()) : VisibilityKt.getVisibility(Icons.INSTANCE.getDefault()),
                    ((Boolean) this.visible.getValue()).booleanValue() ? StringResourceHelper.groupedStringResource(composer, 1240102339, com.pritabex.app.R.string.saved_hide_content, composer, 0) : StringResourceHelper.groupedStringResource(composer, 1240103907, com.pritabex.app.R.string.saved_show_content, composer, 0),
                    null,
                    0L,
                    composer,
                    0,
                    12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
