package app.ui.compose;

import androidx.compose.material3.FloatingActionButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.TestTagKt;

import app.analytics.log.AdaptedFunction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Composable body for the extended floating action button. It holds only the view model that it
 * wires into the click handler.
 */
public final class DevicesAddFabLambda implements Function2 {
    public final DeviceViewModel viewModel;

    public DevicesAddFabLambda(DeviceViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        int intValue = ((Number) obj2).intValue();
        // This is the same test as (flags & 3) == 2, written with xor. The body is skipped when
        // nothing changed and the composer is skipping.
        if (((intValue & 3) ^ 2) == 0 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(664018051, intValue, -1, "com.pritabex.app.ui.devices.DevicesScreen.<anonymous> (DevicesScreen.kt:353)");
            }
            composer.startReplaceGroup(-1547454831);
            DeviceViewModel viewModel = this.viewModel;
            boolean changedInstance = composer.changedInstance(viewModel);
            Object rememberedValue = composer.rememberedValue();
            // The click handler is rebuilt only when a different view model instance arrives, so
            // the button keeps one Function0 across recompositions.
            if (changedInstance || rememberedValue == Composer.Companion.getEmpty()) {
                Object deviceViewModel$refreshDevices = new AdaptedFunction(viewModel, 15);
                composer.updateRememberedValue(deviceViewModel$refreshDevices);
                rememberedValue = deviceViewModel$refreshDevices;
            }
            composer.endReplaceGroup();
            // Node lookups by test tag match the string "devices_add". Renaming it changes what
            // such lookups find.
            FloatingActionButtonKt.ExtendedFloatingActionButton_ElI5_7k((Function2) DeviceComposables.addDeviceFabText, (Function2) DeviceComposables.addDeviceFabIcon, (Function0) rememberedValue, TestTagKt.testTag(Modifier.Companion, "devices_add"), false, null, 0, 0, null, null, composer, 3126, 1008);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        }
        return Unit.INSTANCE;
    }
}
