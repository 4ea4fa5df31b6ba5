/*
 * Supplies a lazy-list item lambda that draws the danger section's heading as a large label in the
 * theme's error colour, padded 16dp at the sides and 8dp above and below.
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

internal object SettingsDangerHeaderItem {
    val invoke: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.settings_section_danger),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
