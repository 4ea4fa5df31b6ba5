/*
 * Shows the unavailable string as a padded label in the outline colour, for use inside a lazy list
 * item.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal object RemoteUnavailableLabel {
    /**
     * Matches RemoteOnlineLabel except for its text and colour; as a LazyItemScope extension, it
     * is called from an item block through with(RemoteUnavailableLabel).
     */
    @Composable
    fun LazyItemScope.invoke() {
        val s = stringResource(com.pritabex.app.R.string.remote_unavailable)
        Text(
            text = s,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
