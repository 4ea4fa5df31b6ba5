/*
 * Draws the default MoreVert icon with the transfer_actions_send_options string as its content
 * description, adding no modifier or tint. ClipboardSendActionsSingletons.lambda1 wraps the shared
 * instance under the same key that this body passes to traceEventStart.
 */
package app.clipboard;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.MoreVertKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.pritabex.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ClipboardSendActionsIconLambda implements Function2 {

    public static final ClipboardSendActionsIconLambda instance = new ClipboardSendActionsIconLambda();

    @Override
    public final Object invoke(Object composerObject, Object changedObject) {
        Composer composer = (Composer) composerObject;
        int changed = ((Number) changedObject).intValue();
        // When the low two bits of the flags equal 2 and skipping is allowed, the icon from the
        // previous pass is kept as is.
        if ((changed & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(189311952, changed, -1, "com.pritabex.app.ui.clipboard.ComposableSingletons$ClipboardSendActionsKt.lambda-1.<anonymous> (ClipboardSendActions.kt:65)");
            }
            IconKt.Icon_ww6aTOc(MoreVertKt.getMoreVert(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.transfer_actions_send_options, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
