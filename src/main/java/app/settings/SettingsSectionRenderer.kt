/*
 * Renders one of three fixed settings rows. Each row's text and icon slots come from
 * SettingsComposables, and only the trailing SettingsButtonContent receives the view model: caseId
 * 0 passes it 5, 1 passes 7, and any other value passes 8.
 */
package app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable

/** Content of one settings list item whose trailing control acts on [owner]; [caseId] picks the item. */
class SettingsSectionRenderer(
  val owner: SettingsViewModel,
  val caseId: Int) {
  /**
   * Declared as a Composable operator, so an instance can be called like a function from inside a
   * lazy list item block.
   */
  @Composable
  operator fun invoke(
    receiver: LazyItemScope,
  ) = when (caseId) {
    0 -> {
      ListItem(
        headlineContent = SettingsComposables.headline1596,
        supportingContent = SettingsComposables.supporting1596,
        leadingContent = SettingsComposables.leading1596,
        trailingContent = SettingsButtonContent(
            owner,
            5
        )
      )
    }
    1 -> {
      ListItem(
        headlineContent = SettingsComposables.headline1635,
        supportingContent = SettingsComposables.supporting1635,
        leadingContent = SettingsComposables.leading1635,
        trailingContent = SettingsButtonContent(
            owner,
            7
        )
      )
    }
    else -> {
      ListItem(
        headlineContent = SettingsComposables.headline1665,
        supportingContent = SettingsComposables.supporting1665,
        leadingContent = SettingsComposables.leading1665,
        trailingContent = SettingsButtonContent(
            owner,
            8
        )
      )
    }
  }
}
