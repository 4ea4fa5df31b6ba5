/*
 * Fills the delete-account button's row with a small 18 dp progress spinner while the state's
 * deleteLoading flag is true, or with the button label otherwise, so the spinner takes the label's
 * place rather than sitting beside it.
 */
package app.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pritabex.app.R

@Composable
internal fun RowScope.DeleteAccountButtonContent(
    uiState: State<SettingsUiState>
) {
    if (uiState.value.deleteLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text(stringResource(R.string.settings_delete_account_button))
    }
}
