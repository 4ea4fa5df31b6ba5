package app.clipboard

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.components.TransferIssueCard

@Composable
fun LazyItemScope.RecentClipboardItem(text: String, owner: ClipboardViewModel) {
    // The text is passed through stripPublishUnconfirmedTag before the card shows it.
    TransferIssueCard(
        message = text.stripPublishUnconfirmedTag(),
        onDismiss =
            remember(owner) {
                // Remembered per owner, so the dismiss callback is not recreated on every
                // recomposition.
                { owner.clearSendIssue() }
            },
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}
