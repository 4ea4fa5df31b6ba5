package app.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/**
 * The fixed slot contents of the settings list items, named by the line of the item they fill
 * (the danger-zone items of [SettingsSectionRenderer]: 1596 logs out, 1635 resets the local data,
 * 1665 deletes the account). The icons take the theme's error colour, as the power icon does.
 */
object SettingsComposables {
    val headline1596: @Composable () -> Unit = { Text(stringResource(R.string.settings_logout)) }
    val supporting1596: @Composable () -> Unit = { Text(stringResource(R.string.settings_logout_body)) }
    val leading1596: @Composable () -> Unit = {
        Icon(Icons.Filled.PowerSettingsNew, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }

    val headline1635: @Composable () -> Unit = { Text(stringResource(R.string.settings_reset)) }
    val supporting1635: @Composable () -> Unit = { Text(stringResource(R.string.settings_reset_body)) }
    val leading1635: @Composable () -> Unit = {
        Icon(Icons.Filled.RestartAlt, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }

    val headline1665: @Composable () -> Unit = { Text(stringResource(R.string.settings_delete_account_button)) }
    val supporting1665: @Composable () -> Unit = { Text(stringResource(R.string.settings_delete_body)) }
    val leading1665: @Composable () -> Unit = {
        Icon(Icons.Filled.DeleteForever, contentDescription = null, tint = MaterialTheme.colorScheme.error)
    }
}

/**
 * A button of the settings screen: [kind] 0 to 4 are the Cancel buttons of the log-out, reset and
 * three delete-account dialogs (actions 5, 6, 8, 10 and 11, each doing what its dialog's dismiss
 * request does); 5, 7 and 8 are the error-coloured trailing buttons of the danger-zone items: 5
 * opens the log-out dialog (action 13), 7 the reset dialog (action 15) and 8 the delete-account
 * steps (action 16). The click action is remembered per view model.
 */
fun SettingsButtonContent(viewModel: SettingsViewModel, kind: Int): @Composable () -> Unit = {
    val (actionId, label) = when (kind) {
        0 -> 5 to R.string.clip_edit_cancel
        1 -> 6 to R.string.clip_edit_cancel
        2 -> 8 to R.string.clip_edit_cancel
        3 -> 10 to R.string.clip_edit_cancel
        4 -> 11 to R.string.clip_edit_cancel
        5 -> 13 to R.string.settings_logout
        7 -> 15 to R.string.settings_reset
        else -> 16 to R.string.settings_delete_account_button
    }
    val onClick = remember(viewModel) { SettingsClickAction(viewModel, actionId) }
    SettingsTextButton(onClick, danger = kind > 4) { Text(stringResource(label)) }
}
