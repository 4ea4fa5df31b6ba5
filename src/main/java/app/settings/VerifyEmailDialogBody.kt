/*
 * Shows an email-entry form: an explanatory line, a single-line field with an email keyboard bound
 * to the state's deleteEmail, and an error line when deleteError is set. The deleteEmail typed
 * here is the same value that the code-entry body shows in its heading, so the two forms share one
 * state object and one error slot. The same error marks this field red and supplies the text under
 * it.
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
internal fun ColumnScope.VerifyEmailDialogBody(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.settings_verify_email_body))
        OutlinedTextField(
            value = uiState.value.deleteEmail,
            onValueChange = remember(viewModel) { viewModel::updateDeleteEmail },
            label = { Text(stringResource(R.string.settings_email_label)) },
            isError = uiState.value.deleteError != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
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
