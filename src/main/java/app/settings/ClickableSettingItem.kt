/*
 * Returns a clickable lazy-list settings row wired to the settings view model and UI state.
 * Tapping anywhere on the row runs a click action built from the view model. The supporting slot
 * is built from the state and the trailing slot from the view model.
 */
package app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.join.ItemContentLambda

/**
 * The click handler is remembered with viewModel as its key, so recomposition reuses the same
 * lambda and only a different view model instance creates a new one.
 */
fun ClickableSettingItem(
    state: State<SettingsUiState>,
    viewModel: SettingsViewModel,
): @Composable LazyItemScope.() -> Unit = {
    val onClick = remember(viewModel) { SettingsClickAction(viewModel, 14) }

    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = SettingsLambdas.settingsLambda21,
        supportingContent = ItemContentLambda(state, 7),
        leadingContent = SettingsLambdas.settingsLambda22,
        trailingContent = ContentState(viewModel, 6)
    )
}
