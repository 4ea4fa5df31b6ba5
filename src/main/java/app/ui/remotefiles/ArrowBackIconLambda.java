/*
 * Composable content that draws the filled back-arrow icon, described by the localized remote_back
 * string. The single shared instance holds no state.
 */
package app.ui.remotefiles;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.ArrowBackKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.res.StringResources_androidKt;

import com.pritabex.app.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ArrowBackIconLambda implements Function2 {
    public static final ArrowBackIconLambda INSTANCE = new ArrowBackIconLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The group is skipped only when the change mask's low two bits equal 2 and the composer
        // allows skipping. For example, mask 2 while skipping reuses the earlier output, and mask
        // 0 draws again.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1413414066, intValue, -1, "com.pritabex.app.ui.remotefiles.ComposableSingletons$RemoteFilesScreenKt.lambda-19.<anonymous> (RemoteFilesScreen.kt:917)");
            }
            // Default mask 12 flags the modifier and tint as unset, so the icon's defaults replace
            // the null and 0L passed here.
            IconKt.Icon_ww6aTOc(ArrowBackKt.getArrowBack(Icons.INSTANCE.getDefault()), StringResources_androidKt.stringResource(R.string.remote_back, composer, 0), null, 0L, composer, 0, 12);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
