/*
 * Shows one lazy-list row holding the remote browse setup card, with fixed padding.
 */
package app.ui.remotefiles

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class DeviceListItemContent(
    private val restored: Boolean,
    private val onRetry: (Boolean) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The restored flag becomes showConnectionBanner, and the retry callback is passed on
        // unchanged as the discovery retry.
        remoteBrowseSetupCard(
            showConnectionBanner = restored,
            onRetryDiscovery = onRetry,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
}
