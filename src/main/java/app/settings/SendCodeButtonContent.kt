/*
 * Fills the send-code button's row with a small 18 dp spinner while deleteLoading is true, or with
 * the send-code label otherwise. It reads the same deleteLoading flag as the delete-account button
 * content, so the two switch at the same time.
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
internal fun RowScope.SendCodeButtonContent(
    state: State<SettingsUiState>
) {
    if (state.value.deleteLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text(stringResource(R.string.settings_send_code))
    }
}
