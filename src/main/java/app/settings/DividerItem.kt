/*
 * Draws a horizontal divider with 8 dp of space above and below it, to be used as an item inside a
 * lazy list.
 */
package app.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.DividerItem() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 8.dp)
    )
}
