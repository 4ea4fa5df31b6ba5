/*
 * Shows a full-screen startup error: a warning icon, the message, a retry button and a reset text
 * button, stacked and centred. Retry calls onRetry directly. Reset runs a StateUpdateAction built
 * from dialogVisible and 26, remembered once.
 */
package app.injection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.clipboard.StateUpdateAction
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

/**
 * dialogVisible is never read here; it is only handed to the reset action.
 */
class StartupErrorContent(
    val errorMessage: String,
    val onRetry: () -> Unit,
    val dialogVisible: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        // The box centres the column on both axes, and the column's 32dp padding keeps the content
        // away from the screen edges.
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            Column(
                Modifier.padding(32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The content description is null, so accessibility services treat the icon as
                // decoration and the message text carries the meaning.
                Icon(
                    Icons.Default.Warning,
                    null,
                    tint = MaterialTheme.colorScheme.error
                )
                // The spacing is 16dp between the icon and the message and 20dp before the
                // buttons.
                Spacer(Modifier.height(16.dp))
                Text(errorMessage, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(20.dp))

                Button(
                    onClick = onRetry,
                    content = { Text(stringResource(R.string.startup_retry)) }
                )
                // The remember has no key, so the action is built on first composition and keeps
                // that dialogVisible. The cast matches the () -> Unit type that onClick expects.
                TextButton(
                    onClick = remember { StateUpdateAction(dialogVisible, 26) as () -> Unit },
                    content = { Text(stringResource(R.string.startup_reset)) }
                )
            }
        }
    }
}
