/*
 * Composable content that draws the filled folder icon in the theme's primary color with no
 * content description. One stateless shared instance is reused.
 */
package app.ui.remotefiles;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.FolderKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FolderIconLambda implements Function2 {
    public static final FolderIconLambda INSTANCE = new FolderIconLambda();

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // The group is skipped only when the change mask's low two bits equal 2 and the composer
        // allows skipping. Otherwise the icon is emitted again.
        if ((intValue & 3) != 2 || !composer.getSkipping()) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1997317752, intValue, -1, "com.pritabex.app.ui.remotefiles.ComposableSingletons$RemoteFilesScreenKt.lambda-9.<anonymous> (RemoteFilesScreen.kt:801)");
            }
            // Default mask 4 leaves only the modifier unset. The tint is the primary color read
            // from MaterialTheme during this composition.
            IconKt.Icon_ww6aTOc(FolderKt.getFolder(Icons.INSTANCE.getDefault()), null, null, MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getPrimary_0d7_KjU(), composer, 48, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }
}
