/*
 * Renders a clickable settings row whose click runs a UriLaunchAction built from the supplied
 * UriHandler.
 */
package app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

/** Settings list item that opens a link through [uriHandler] when clicked. */
class UriLinkItemRenderer(
  val uriHandler: UriHandler) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    receiver: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // Keying remember on uriHandler keeps one action across recompositions and builds a new one
    // only when a different handler arrives, so clickable receives the same onClick each time.
    val openLink = remember(uriHandler) {
      UriLaunchAction(
          uriHandler,
          0
      )
    }
    ListItem(
      headlineContent = SettingsComposables.headline1754,
      modifier = Modifier.clickable(onClick = openLink),
      leadingContent = SettingsComposables.leading1754,
      trailingContent = SettingsComposables.trailing1754
    )
  }
}
