/*
 * Chooses the swipe background color from the dismiss state's target and draws a delete icon at
 * the row's end, animating each color change.
 */
package app.ui.files

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

/**
 * Purpose:
 * - Draws the background revealed while a row is swiped toward the delete action.
 *
 * Key decisions:
 * - This is visual chrome only; it never deletes anything by itself.
 */
class SwipeDeleteBackground(
    private val dismissState: androidx.compose.material3.SwipeToDismissBoxState,
) {
    @Composable
    operator fun RowScope.invoke() {
        // targetValue is where the swipe would settle, so the color changes as soon as the drag
        // passes the threshold, before the finger is released.
        val direction = dismissState.targetValue
        val color = animateColorAsState(
            targetValue = if (direction == SwipeToDismissBoxValue.EndToStart) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
            label = "dismiss_bg",
        )
        // CenterEnd puts the icon on the side an end-to-start swipe uncovers, and the padding
        // keeps it 20dp from that edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(color.value)
                .padding(horizontal = 20.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // The string resource gives screen readers a label for the icon.
            Icon(
                Icons.Default.Delete,
                contentDescription = androidx.compose.ui.res.stringResource(R.string.files_delete),
            )
        }
    }
}
