/*
 * Lists pending secure-share import drafts inside a card, one row per draft with Open and Discard
 * buttons. The card composable reads the Android context once and hands it, with each draft, to a
 * row. The row builds its open handler from a DeferredAction made from that context and draft.
 * Discarding is left to the caller, which gets back the exact draft whose button was pressed. When
 * the list is empty, nothing is drawn.
 */
package app.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.transfer.DeferredAction
import com.pritabex.app.R
import com.pritabex.app.data.repository.SecureShareImportMetadata
import java.util.ArrayList

@Composable
fun SecureShareDraftRow(
    draft: SecureShareImportMetadata,
    context: Context,
    onDiscard: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        // The text column takes all spare width, so both buttons stay at the end of the row.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            // Uses the file name when there is one. Otherwise it falls back to a generic label for
            // the draft's kind. The when must cover every ClipboardItemType value.
            Text(
                text = draft.fileName ?: when (draft.kind) {
                    com.pritabex.app.data.repository.ClipboardItemType.Text -> stringResource(R.string.components_shared_text)
                    com.pritabex.app.data.repository.ClipboardItemType.Image -> stringResource(R.string.components_shared_image)
                    com.pritabex.app.data.repository.ClipboardItemType.File -> stringResource(R.string.components_shared_file)
                },
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = when (draft.kind) {
                    com.pritabex.app.data.repository.ClipboardItemType.Text -> stringResource(R.string.components_text_draft)
                    com.pritabex.app.data.repository.ClipboardItemType.Image -> stringResource(R.string.components_image_draft)
                    com.pritabex.app.data.repository.ClipboardItemType.File -> stringResource(R.string.components_file_draft)
                },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // remember keeps one DeferredAction per context and draft, so a recomposition does not
        // build a new handler unless one of them changes. Its invoke is passed as the click
        // callback.
        TextButton(onClick = remember(context, draft) { DeferredAction(7, context, draft) }::invoke) {
            Text(stringResource(R.string.components_draft_open))
        }
        TextButton(onClick = onDiscard) {
            Text(stringResource(R.string.components_draft_discard))
        }
    }
}

@Composable
fun SecureShareDraftsCard(
    drafts: ArrayList<SecureShareImportMetadata>,
    onDiscard: (SecureShareImportMetadata) -> Unit,
    modifier: Modifier
) {
    // Returning early when there are no drafts means no empty card shows up.
    if (drafts.isEmpty()) {
        return
    }

    val context = LocalContext.current
    Card(modifier = modifier.fillMaxWidth()) {
        // Each row's lambda captures its own draft, so onDiscard always gets the draft of the row
        // that was tapped.
        drafts.forEach { draft ->
            SecureShareDraftRow(
                draft = draft,
                context = context,
                onDiscard = { onDiscard(draft) }
            )
        }
    }
}
