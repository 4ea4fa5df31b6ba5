/*
 * Draws the filled Material power-settings icon, tinted with the theme's error color, as a
 * composable body taking a Composer and a changed-bits integer. SettingsLambdas wraps the shared
 * INSTANCE under the same key this body passes to traceEventStart.
 */
package app.settings;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.PowerSettingsNewKt;
import androidx.compose.material3.IconKt;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class PowerIconLambda implements Function2 {
    public static final PowerIconLambda INSTANCE = new PowerIconLambda();

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerArg, Object changedArg) {
        Composer composer = (Composer) composerArg;
        int intValue = ((Number) changedArg).intValue();
        // When the low two bits equal 2, no input changed, so if the composer is also skipping,
        // the whole group is skipped; for example, changed 6 gives 6 & 3 = 2.
        if ((intValue & 3) == 2 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1459997575, intValue, -1, "com.pritabex.app.ui.settings.ComposableSingletons$SettingsScreenKt.lambda-58.<anonymous> (SettingsScreen.kt:1602)");
            }
            IconKt.Icon_ww6aTOc(PowerSettingsNewKt.getPowerSettingsNew(Icons.INSTANCE.getDefault()), null, null, MaterialTheme.INSTANCE.getColorScheme(composer, MaterialTheme.$stable).getError_0d7_KjU(), composer, 48, 4);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
