/*
 * Builds a lazy-list settings row whose supporting content is built from the enabled flag, with
 * fixed headline and leading slots and an empty trailing slot.
 */
package app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

fun BooleanSettingItem(enabled: Boolean): @Composable LazyItemScope.() -> Unit = {
    ListItem(
        headlineContent = SettingsLambdas.settingsLambda33,
        supportingContent = SettingsRowLambda(enabled, 1),
        leadingContent = SettingsLambdas.settingsLambda34,
        trailingContent = null
    )
}
