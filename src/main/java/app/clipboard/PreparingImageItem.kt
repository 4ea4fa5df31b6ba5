/*
 * Renders a lazy-list row with an indeterminate progress bar above a text label. Content is an
 * extension on LazyItemScope, so it can only be called inside a lazy list item block.
 */
package app.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

/** Progress strip with a "preparing image" label. */
internal object PreparingImageItem {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // With no progress value passed, the bar is indeterminate and stretches across the
            // full row width.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // Only the label is padded, so the text is inset from the edges while the bar above
            // runs edge to edge.
            Text(
                text = stringResource(R.string.clipboard_preparing_image),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
