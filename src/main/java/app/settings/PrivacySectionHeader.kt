/*
 * Draws the privacy section's title as a lazy list item, using the theme's label style in its
 * primary color, with 16 dp of side padding and 8 dp above and below the text.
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

@Composable
fun LazyItemScope.PrivacySectionHeader() {
    Text(
        text = stringResource(R.string.settings_section_privacy),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge
    )
}
