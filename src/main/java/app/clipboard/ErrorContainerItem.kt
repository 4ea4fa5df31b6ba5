/*
 * Draws a full-width surface in the theme's error container color inside a lazy list item, with
 * its content supplied by ButtonLambdas.errorBannerContent.
 */
package app.clipboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.ErrorContainerItem() {
    val errorContainer = MaterialTheme.colorScheme.errorContainer
    androidx.compose.material3.Surface(
        modifier = Modifier.fillMaxWidth(),
        color = errorContainer,
        content = ButtonLambdas.errorBannerContent,
    )
}
