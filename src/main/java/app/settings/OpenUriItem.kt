/*
 * Provides a settings list row that, when tapped, asks the supplied UriHandler to open an external
 * donation page. It shows a localized donate title between a heart icon and an open-in-new icon.
 */
package app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

/**
 * The whole row is the click target, so tapping the title or either icon triggers the same openUri
 * call.
 */
fun OpenUriItem(uriHandler: UriHandler): @Composable LazyItemScope.() -> Unit = {
    ListItem(
        modifier = Modifier.clickable(onClick = { uriHandler.openUri("https://donate.example/") }),
        headlineContent = { Text(stringResource(R.string.settings_donate)) },
        leadingContent = { Icon(Icons.Filled.Favorite, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null) }
    )
}
