/*
 * Draws the connection section's title in a lazy list item, in the theme's primary color and
 * label-large type, matching the support section header.
 */
package app.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

/**
 * The LazyItemScope receiver means callers can only use this inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.ConnectionSectionHeader() {
    Text(
        text = stringResource(R.string.settings_section_connection),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
