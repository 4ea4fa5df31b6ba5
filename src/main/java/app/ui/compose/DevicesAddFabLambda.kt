package app.ui.compose

import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Composable body for the extended floating action button. It holds only the view model that it
 * wires into the click handler.
 */
class DevicesAddFabLambda(val viewModel: DeviceViewModel) {

    @Composable
    operator fun invoke() {
        // The click handler is rebuilt only when a different view model instance arrives, so
        // the button keeps one Function0 across recompositions. It opens the device link dialog.
        val onClick = remember(viewModel) { { viewModel.createDeviceLink() } }
        // Node lookups by test tag match the string "devices_add". Renaming it changes what
        // such lookups find.
        ExtendedFloatingActionButton(
            DeviceComposables.addDeviceFabText,
            DeviceComposables.addDeviceFabIcon,
            onClick,
            Modifier.testTag("devices_add"),
        )
    }
}
