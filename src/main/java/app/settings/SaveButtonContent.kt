/*
 * Supplies the inner row content of a save button, showing a small spinner in place of the label
 * while the device name is loading.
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

fun SaveButtonContent(state: State<SettingsUiState>): @Composable RowScope.() -> Unit = {
    if (state.value.deviceNameLoading) {
        // Kept at 18 dp with a thin 2 dp stroke so the spinner stays small inside the button row.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        Text(stringResource(R.string.settings_save))
    }
}
