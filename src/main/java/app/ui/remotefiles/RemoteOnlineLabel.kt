/*
 * Shows the listener-online string as a padded label in the primary colour, for use inside a lazy
 * list item.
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

internal object RemoteOnlineLabel {
    /**
     * Declared as a LazyItemScope extension, so it is called inside an item block through
     * with(RemoteOnlineLabel); the scope itself goes unused.
     */
    @Composable
    fun LazyItemScope.invoke() {
        val s = stringResource(com.pritabex.app.R.string.remote_listener_online)
        Text(
            text = s,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
