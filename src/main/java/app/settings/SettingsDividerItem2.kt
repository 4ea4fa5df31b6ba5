/*
 * Supplies a lazy-list item lambda that draws a horizontal divider with no side inset and 8dp of
 * space above and below.
 */
package app.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SettingsDividerItem2 {
    val invoke: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)
        )
    }
}
