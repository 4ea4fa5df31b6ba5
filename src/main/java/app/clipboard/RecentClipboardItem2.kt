/*
 * Lays out the contact-clipboard section as an optional unavailability notice, the offers list and
 * the secure-share drafts card. All data comes from the current uiState value, which is read
 * during composition, so a new state value recomposes the whole column. Each user action goes back
 * to the view model, either directly or through ClipboardActionHandler.
 */
package app.clipboard

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pritabex.app.R
import com.pritabex.app.data.repository.ClipboardItemType
import app.ui.components.SecureShareDraftsCard

/**
 * The content of a single lazy-list item, so the notice and both cards scroll together as one row.
 */
@Composable
fun LazyItemScope.RecentClipboardItem2(viewModel: ClipboardViewModel, context: Context, uiState: State<ClipboardUiState>) {
        Column {
            // The error notice is added above the list rather than replacing it, so any offers
            // already in state still render under it.
            if (uiState.value.contactClipboardListUnavailable) {
                Text(stringResource(R.string.contact_clipboard_list_unavailable), modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.error)
            }
            // Per-offer status comes in as separate id sets beside the offers. Apply and copy use
            // the same handler type, told apart only by its first argument. Decline needs no
            // context and calls the view model method directly.
            ClipboardList(
                offers = uiState.value.contactClipboardOffers,
                isTransferring = uiState.value.isContactTransferring,
                pendingAckOfferIds = uiState.value.pendingContactAckOfferIds,
                unknownApplyOfferIds = uiState.value.contactApplyUnknownOfferIds,
                dismissedOfferIds = uiState.value.dismissedContactClipboardOfferIds,
                onApply = ClipboardActionHandler(1, context, viewModel),
                onCopy = ClipboardActionHandler(2, context, viewModel),
                onDecline = viewModel::declineContactClipboardOffer,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // Only Text and Image imports reach this card, and every other kind is filtered
            // out here.
            SecureShareDraftsCard(
                drafts = ArrayList(uiState.value.secureShareImports.filter { it.kind == ClipboardItemType.Text || it.kind == ClipboardItemType.Image }),
                onDiscard = viewModel::deleteSecureShareImport,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
}
