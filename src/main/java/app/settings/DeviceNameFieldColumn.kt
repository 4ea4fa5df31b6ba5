/*
 * Renders the device-name editor: a hint line above a single-line outlined text field. The field's
 * value, enabled state and error display all come from the settings UI state, and each edit is
 * sent back to the view model as a draft.
 */
package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

fun DeviceNameFieldColumn(
    viewModel: SettingsViewModel,
    deviceName: String?,
    state: State<SettingsUiState>,
    label: String?,
): @Composable ColumnScope.() -> Unit = {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = stringResource(R.string.settings_device_name_hint),
        )
        val draft = state.value.deviceNameDraft
        // Remembered with viewModel as its key so that the field gets a stable callback reference
        // across recompositions.
        val onDeviceNameChange = remember(viewModel) { viewModel::updateDeviceNameDraft }
        // The field is locked while a device-name load is in progress.
        val enabled = !state.value.deviceNameLoading
        val error = state.value.deviceNameError
        // Either message flags the field as an error. In the supporting text, the deviceName
        // argument wins over the state error, so if both are set the deviceName text is shown. If
        // both are null, no supporting slot is drawn.
        val hasError = error != null || deviceName != null
        OutlinedTextField(
            value = draft,
            onValueChange = onDeviceNameChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            singleLine = true,
            label = { Text(stringResource(R.string.settings_device_name_hint)) },
            supportingText = (deviceName ?: error)?.let { message -> { Text(message) } },
            isError = hasError,
            leadingIcon = null
        )
    }
}
