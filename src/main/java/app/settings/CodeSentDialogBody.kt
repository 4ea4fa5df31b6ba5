/*
 * Shows a code-entry form built from the settings state: a line naming the stored deleteEmail, a
 * single-line numeric field for deleteCode, and an error line when deleteError is set. Edits go to
 * the view model, and every shown value is read back from the observed state, so the field only
 * changes once the view model updates that state. The same deleteError both turns the field red
 * and supplies the text under it.
 */
package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.pritabex.app.R

@Composable
internal fun ColumnScope.CodeSentDialogBody(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.settings_code_sent_to, uiState.value.deleteEmail))
        OutlinedTextField(
            value = uiState.value.deleteCode,
            onValueChange = remember(viewModel) { viewModel::updateDeleteCode },
            label = { Text(stringResource(R.string.settings_code_label)) },
            isError = uiState.value.deleteError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        uiState.value.deleteError?.let { err ->
            Text(
                text = err,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
