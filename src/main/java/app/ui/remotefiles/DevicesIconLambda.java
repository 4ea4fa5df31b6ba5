/*
 * Composable content that draws the filled devices icon at a fixed 16 dp size with no content
 * description, so it carries no accessibility label. One stateless shared instance is reused.
 */
package app.ui.remotefiles;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.DevicesKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DevicesIconLambda implements Function2 {
    public static final DevicesIconLambda INSTANCE = new DevicesIconLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The group is skipped only when the change mask's low two bits equal 2 and the composer
        // allows skipping. For example, mask 2 while skipping keeps the earlier output.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1815931626, intValue, -1, "com.pritabex.app.ui.remotefiles.ComposableSingletons$RemoteFilesScreenKt.lambda-20.<anonymous> (RemoteFilesScreen.kt:929)");
            }
            // Default mask 8 leaves only the tint unset, so the default tint applies while the 16
            // dp size modifier is used as given.
            IconKt.Icon_ww6aTOc(DevicesKt.getDevices(Icons.INSTANCE.getDefault()), null, SizeKt.size_3ABfNKs(Modifier.Companion_2, Dp.constructor_impl(16)), 0L, composer, 432, 8);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
