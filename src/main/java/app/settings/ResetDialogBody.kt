/*
 * Renders the reset dialog body with the same layout as the delete dialog. It reads the
 * saved-clips acknowledgement and any reset error from the shared settings state, and sends
 * checkbox toggles to the view model.
 */
package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

@Composable
internal fun ColumnScope.ResetDialogBody(
    state: State<SettingsUiState>,
    onSet: SettingsViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = stringResource(R.string.settings_reset_body))
        Text(text = stringResource(R.string.reset_saved_clips_warning))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checked value follows state.value.resetSavedClipsAcknowledged, so a toggle shows
            // only after the view model changes that state.
            Checkbox(
                checked = state.value.resetSavedClipsAcknowledged,
                onCheckedChange = onSet::setResetSavedClipsAcknowledged,
            )
            // The delete dialog uses the same acknowledgement string. Weight 1f lets the label
            // wrap beside the checkbox.
            Text(
                text = stringResource(R.string.logout_saved_clips_acknowledgement),
                modifier = Modifier.weight(1f),
            )
        }
        // A null resetError adds no line. Otherwise the message appears under the checkbox row in
        // the theme's error color.
        state.value.resetError?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
