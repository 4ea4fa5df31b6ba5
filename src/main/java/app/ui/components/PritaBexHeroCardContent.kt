/*
 * Wraps a hero card's slot content in a top- and start-aligned column inset by the theme's content
 * padding, so callers pass only the inner composables.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.ui.theme.Spacing

@Composable
internal fun PritaBexHeroCardContent(content: @Composable () -> Unit) {
    Column(modifier = Modifier.padding(Spacing.contentPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { content() }
}
