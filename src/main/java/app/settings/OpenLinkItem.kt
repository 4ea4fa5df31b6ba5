package app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

/**
 * Same as OpenUriItem but opens a different fixed page. The captured UriHandler should come from
 * the current composition.
 */
fun OpenLinkItem(uriHandler: UriHandler): @Composable LazyItemScope.() -> Unit = {
    ListItem(
        modifier = Modifier.clickable(onClick = {
            uriHandler.openUri("https://source.example/")
        }),
        headlineContent = SettingsLambdas.settingsLambda86,
        leadingContent = SettingsLambdas.settingsLambda87,
        trailingContent = SettingsLambdas.settingsLambda88
    )
}
