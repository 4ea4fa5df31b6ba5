/*
 * Supplies a stateless lazy-list item body that draws a horizontal divider with 8 dp of padding
 * above and below it.
 */
package app.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object DividerItemComposable {
    operator fun invoke(): @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
    }
}
