/*
 * Draws the account section's heading as a padded label in the theme's primary colour and large
 * label style.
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
 * Being a LazyItemScope extension, it can only be called inside a lazy list item;
 * SettingsListContent places it first.
 */
@Composable
fun LazyItemScope.AccountSectionHeader() {
    Text(
        text = stringResource(R.string.settings_section_account),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelLarge
    )
}
