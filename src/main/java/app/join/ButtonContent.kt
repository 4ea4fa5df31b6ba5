/*
 * Draws the sign-in button's content from the current SignInUiState: a small progress spinner
 * while a request is loading, otherwise a text label.
 */
package app.join

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pritabex.app.R

class ButtonContent(
    val uiState: State<SignInUiState>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Loading takes priority, so the label stays hidden even when codeSent is true.
        if (uiState.value.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = stringResource(if (uiState.value.codeSent) R.string.signin_verify else R.string.signin_continue),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
