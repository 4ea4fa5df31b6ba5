/*
 * Builds the body of the logout confirmation dialog from SettingsUiState. The checkbox value lives
 * in the view model, and each change is sent back to it.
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
internal fun ColumnScope.LogoutDialogBody(
    uiState: State<SettingsUiState>,
    model: SettingsViewModel,
) {
    // The message is chosen in this order: the logout error, then the account email inserted into
    // the confirm string, then the generic string. A null or blank email, such as "  ", falls
    // through to the generic text.
    val message = uiState.value.logoutError ?: uiState.value.accountEmail
        ?.takeUnless { it.isBlank() }
        ?.let { email ->
            stringResource(
                R.string.settings_logout_confirm_email,
                email,
            )
        }
        ?: stringResource(R.string.settings_logout_confirm_generic)

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = message)
        Text(text = stringResource(R.string.logout_saved_clips_warning))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The checked state comes from logoutSavedClipsAcknowledged, and each toggle goes to
            // acknowledgeLogoutSavedClips instead of local state.
            Checkbox(
                checked = uiState.value.logoutSavedClipsAcknowledged,
                onCheckedChange = model::acknowledgeLogoutSavedClips,
            )
            // weight(1f) gives the label the rest of the row's width, so it wraps beside the
            // checkbox.
            Text(
                text = stringResource(R.string.logout_saved_clips_acknowledgement),
                modifier = Modifier.weight(1f),
            )
        }
    }
}
