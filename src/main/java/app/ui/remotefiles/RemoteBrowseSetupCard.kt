/*
 * Renders a help card that either lists step-by-step instructions or shows a single button,
 * depending on a boolean flag. The public function wraps a RemoteBrowseSetupCard inside
 * PritaBexHeroCard and invokes it at once as the card's content. The header's icon button reports
 * the inverted flag through the callback. The caller owns the flag and must feed the new value
 * back for the card to switch branches. Each branch's text button passes the same callback to
 * BooleanCallbackAction, with a different mode number.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Composable content object holding the flag that picks the branch and the callback that receives
 * flag values; it keeps no state of its own.
 */
private class RemoteBrowseSetupCard(
    val isOnComputer: Boolean,
    val onAction: (Boolean) -> Unit,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(imageVector = Icons.Default.Settings, contentDescription = null)
                // Weight 1f gives the title all leftover row width, which pushes the toggle button
                // to the row's end.
                Text(
                    text = stringResource(com.pritabex.app.R.string.remote_how_to_enable),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                )
                // Keyed on both inputs, so a changed callback or flag rebuilds the click lambda;
                // with isOnComputer true, a click calls onAction(false).
                val onToggle = remember(onAction, isOnComputer) { { onAction(!isOnComputer) } }
                IconButton(onClick = onToggle) {
                    StepsToggleIcon(isOnComputer)
                }
            }
            // True lists the steps and the note, while false shows only the show button.
            if (isOnComputer) {
                Text(text = stringResource(com.pritabex.app.R.string.remote_on_computer))
                Text(text = stringResource(com.pritabex.app.R.string.remote_step1))
                Text(text = stringResource(com.pritabex.app.R.string.remote_step2))
                Text(text = stringResource(com.pritabex.app.R.string.remote_step3))
                Text(
                    text = stringResource(com.pritabex.app.R.string.remote_setup_note),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Mode 0 here versus 1 in the other branch is the only difference between the
                // actions of the two setup buttons.
                val onSetup = remember(onAction) { BooleanCallbackAction(onAction, 0) }
                TextButton(onClick = onSetup as () -> Unit) {
                    Text(text = stringResource(com.pritabex.app.R.string.remote_setup_open_terminal))
                }
            } else {
                val onSetup = remember(onAction) { BooleanCallbackAction(onAction, 1) }
                TextButton(onClick = onSetup as () -> Unit) {
                    Text(text = stringResource(com.pritabex.app.R.string.remote_setup_show))
                }
            }
        }
    }
}

/** The setup help card: [showConnectionBanner] shows the steps, [onRetryDiscovery] takes the toggled flag. */
@Composable
fun remoteBrowseSetupCard(showConnectionBanner: Boolean, onRetryDiscovery: (Boolean) -> Unit, modifier: Modifier) {
    app.ui.components.PritaBexHeroCard(modifier = modifier) {
        RemoteBrowseSetupCard(showConnectionBanner, onRetryDiscovery)()
    }
}
