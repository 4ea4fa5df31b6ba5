/*
 * Draws the storage section heading as a lazy-list item, using the theme's primary color and
 * labelLarge typography so it reads as a section label. It is padded by 16 dp horizontally and 8
 * dp vertically.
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

val StorageTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.settings_section_storage),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge
    )
}
