/*
 * Renders the delete-account dialog body. It shows explanatory text and a saved-clips warning,
 * then a checkbox whose value comes from the shared settings state and whose toggles go straight
 * to the view model.
 */
package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

@Composable
internal fun ColumnScope.DeleteDialogBody(
    state: State<SettingsUiState>,
    onSet: SettingsViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = stringResource(R.string.settings_delete_body))
        Text(text = stringResource(R.string.delete_account_saved_clips_warning))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The box only changes once state.value.deleteSavedClipsAcknowledged changes, because
            // reading that State here ties recomposition to it.
            Checkbox(
                checked = state.value.deleteSavedClipsAcknowledged,
                onCheckedChange = onSet::setDeleteSavedClipsAcknowledged,
            )
            // Weight 1f gives the label the width left after the checkbox, so long text wraps
            // instead of crowding it.
            Text(
                text = stringResource(R.string.logout_saved_clips_acknowledgement),
                modifier = Modifier.weight(1f),
            )
        }
    }
}
