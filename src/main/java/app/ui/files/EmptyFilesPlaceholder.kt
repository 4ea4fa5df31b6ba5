/*
 * Shows a fixed empty-state row for a lazy list: a faded icon above a title and a hint, all
 * centered across the row. Content is a composable extension on LazyItemScope, so it can be passed
 * straight in as item content. It takes no parameters and reads no state, so every use draws the
 * same resource strings.
 */
package app.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Outbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R

internal object EmptyFilesPlaceholder {
    /**
     * The column fills the list width, so horizontal centering applies across the whole row rather
     * than the icon's width.
     */
    val Content: @Composable LazyItemScope.() -> Unit = { Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null contentDescription marks the icon as decorative, so screen readers announce only
        // the two texts.
        Icon(Icons.Default.Outbox, contentDescription = null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.outlineVariant)
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.files_no_sent),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = stringResource(R.string.files_no_sent_hint),
            style = MaterialTheme.typography.bodyMedium
        )
    }
    }
}
