/*
 * Draws the placeholder shown as an item of a lazy list when there are no clipboard entries: a
 * large paste icon, a title and a smaller hint, stacked and centered. The isSentTab flag picks the
 * strings for both texts, either the sent-tab pair or the general pair.
 */
package app.clipboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

/**
 * Declared on LazyItemScope, so it can only be called from inside a lazy list's item content.
 */
@Composable
fun LazyItemScope.EmptyClipboardContent(isSentTab: Boolean) {
    // Filling the width lets contentAlignment center the column horizontally, and the 32dp
    // vertical padding leaves room above and below the placeholder.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            // contentDescription is null, so accessibility services skip the icon and the two
            // texts carry the meaning.
            Icon(
                Icons.Default.ContentPaste, contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = MaterialTheme.colorScheme.outlineVariant,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                if (isSentTab) stringResource(R.string.clipboard_no_sent)
                else stringResource(R.string.clipboard_no_items),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(4.dp))
            // Branches on the same flag as the title, so the title and hint always come from the
            // same tab's pair.
            Text(
                if (isSentTab) stringResource(R.string.clipboard_no_sent_hint)
                else stringResource(R.string.clipboard_no_items_hint),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
