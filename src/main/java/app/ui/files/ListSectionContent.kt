/*
 * Renders the given composable content unchanged inside a lazy list item scope.
 */
package app.ui.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ListSectionContent(
    content: @Composable () -> Unit,
) { content() }
