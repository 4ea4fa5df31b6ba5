/*
 * Draws the overflow-menu icon for a saved clip with a localized description. It holds no state,
 * so the one shared INSTANCE serves every call, and SavedClipsSingletons wraps it as lambda6 under
 * the same key used for tracing here.
 */
package app.ui.savedclips;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.MoreVertKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ClipsMoreIconLambda implements Function2 {
    public static final ClipsMoreIconLambda INSTANCE = new ClipsMoreIconLambda();

    @Override
    public final Object invoke(Object p1, Object p2) {
        Composer composer = (Composer) p1;
        int changed = ((Number) p2).intValue();
        // The body runs unless the low two bits of changed equal 2 and the composer is skipping.
        // For example, changed 2 on a skipping composer jumps to the group end, while changed 3
        // always redraws.
        if ((changed & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-769028969, changed,
                        -1,
                        "com.pritabex.app.ui.savedclips.ComposableSingletons$SavedClipsTabKt.lambda-6.<anonymous> (SavedClipsTab.kt:518)");
            }
            // Mask 12 is 4 plus 8, which leaves both modifier and tint at their defaults.
            IconKt.Icon_ww6aTOc(
                    MoreVertKt.getMoreVert(Icons.INSTANCE.getDefault()),
                    StringResources_androidKt.stringResource(com.pritabex.app.R.string.saved_more, composer, 0),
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
