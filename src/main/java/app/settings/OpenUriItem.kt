package app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

/**
 * Returns a list-row lambda. Each tap asks the captured UriHandler to open a fixed external page.
 */
fun OpenUriItem(uriHandler: UriHandler): @Composable LazyItemScope.() -> Unit = {
    ListItem(
        modifier = Modifier.clickable(onClick = { uriHandler.openUri("https://donate.example/") }),
        headlineContent = SettingsLambdas.settingsLambda83,
        leadingContent = SettingsLambdas.settingsLambda84,
        trailingContent = SettingsLambdas.settingsLambda85
    )
}
