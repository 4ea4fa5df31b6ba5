/*
 * Provides a settings list row that, when tapped, asks the supplied UriHandler to open an external
 * source page. It shows a localized title between an info icon and an open-in-new icon.
 */
package app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

/**
 * Both icons have a null content description, so accessibility services only have the headline
 * text to announce. The handler comes from the caller rather than being looked up here.
 */
fun OpenLinkItem(uriHandler: UriHandler): @Composable LazyItemScope.() -> Unit = {
    ListItem(
        modifier = Modifier.clickable(onClick = {
            uriHandler.openUri("https://source.example/")
        }),
        headlineContent = { Text(stringResource(R.string.settings_source)) },
        leadingContent = { Icon(Icons.Filled.Info, contentDescription = null) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null) }
    )
}
