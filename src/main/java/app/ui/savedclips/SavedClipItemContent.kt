/*
 * Draws one SavedClip as a single-line row: its title, cut off with an ellipsis when too long,
 * followed by a small star tinted with the theme's tertiary colour when the clip is a favorite.
 */
package app.ui.savedclips

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.db.SavedClip

/**
 * A clip's title with a star badge when it is a favorite.
 */
@Composable
fun SavedClipItemContent(clip: SavedClip) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f, fill = false) lets a long title shrink so the star stays on screen, without
        // stretching a short title, so the star sits right after it.
        Text(
            text = clip.title,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The spacer and the star are only added for favorites. The star's content description
        // lets accessibility services announce that status.
        if (clip.isFavorite) {
            Spacer(Modifier.width(6.dp))
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = stringResource(R.string.saved_favorite_desc),
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.tertiary,
            )
        }
    }
}
