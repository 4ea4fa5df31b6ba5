/*
 * Draws a horizontal divider with 8 dp of vertical padding as a lazy list item, looking the same
 * as DividerItem.
 */
package app.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.TopDividerItem() {
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 8.dp)
    )
}
