package app.ui.savedclips

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R
import com.pritabex.app.data.db.SavedClip

/*
 * The icons and menu labels that SavedClipItemActions calls. The copy and menu icons draw what the
 * Java bodies CopyIconLambda and ClipsMoreIconLambda draw (those call IconKt.Icon_ww6aTOc, which
 * Java cannot spell).
 */

/** The copy button's icon: labelled Copy, or Reveal to copy while a protected clip is hidden. */
@Composable
fun CopyIconLambda(copyWithoutReveal: Boolean) {
    Icon(
        Icons.Default.ContentCopy,
        stringResource(if (copyWithoutReveal) R.string.saved_copy else R.string.saved_reveal_before_copy),
    )
}

/** The menu button's icon. */
@Composable
fun menuIcon() {
    Icon(Icons.Default.MoreVert, stringResource(R.string.saved_more))
}

/** The entry that reveals a hidden protected clip. */
val pinItemText: @Composable () -> Unit = { Text(stringResource(R.string.saved_show_content)) }

/** The entry that hides a revealed protected clip. */
val unpinItemText: @Composable () -> Unit = { Text(stringResource(R.string.saved_hide_content)) }

val shareItemText: @Composable () -> Unit = { Text(stringResource(R.string.clip_share)) }

val deleteItemText: @Composable () -> Unit = { Text(stringResource(R.string.clip_delete)) }

/** The label of the entry that opens the clip in the editor. */
@Composable
@Suppress("UNUSED_PARAMETER")
fun CloseIcon(clip: SavedClip) {
    Text(stringResource(R.string.clip_edit))
}
