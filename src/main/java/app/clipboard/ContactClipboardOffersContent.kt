package app.clipboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pritabex.app.R
import com.pritabex.app.data.model.ContactClipboardOfferResponse

internal class ContactClipboardOffersContent
constructor(
    private val offers: ArrayList<ContactClipboardOfferResponse>,
    private val copiedOfferIds: Set<String>,
    private val applyUnknownIds: Set<String>,
    private val busy: Boolean,
    private val onApplyClick: (ContactClipboardOfferResponse) -> Unit,
    private val onCopyClick: (ContactClipboardOfferResponse) -> Unit,
    private val onDeclineClick: (ContactClipboardOfferResponse) -> Unit,
) {
    @Composable
    operator fun invoke() {
        androidx.compose.foundation.layout.Column(
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(10.dp),
        ) {
            androidx.compose.material3.Text(
                text = androidx.compose.ui.res.stringResource(R.string.clipboard_from_contacts),
                style = androidx.compose.material3.MaterialTheme.typography.titleMedium,
            )
            offers.forEach { offer ->
                    androidx.compose.foundation.layout.Column(
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp)
                    ) {
                        val stateText = when (offer.state) {
                            "accepted" -> stringResource(R.string.clipboard_contact_offer_state_accepted)
                            "declined" -> stringResource(R.string.clipboard_contact_offer_state_declined)
                            "expired" -> stringResource(R.string.clipboard_contact_offer_state_expired)
                            "apply_unknown" ->
                                stringResource(R.string.clipboard_contact_offer_state_apply_unknown)

                            "pending" -> stringResource(R.string.clipboard_contact_offer_state_pending)
                            else -> offer.state
                        }
                        androidx.compose.material3.Text(
                            text =
                                androidx.compose.ui.res.stringResource(
                                    R.string.clipboard_contact_offer_from_contact,
                                    stateText,
                                ),
                            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                        )
                        androidx.compose.material3.Text(
                            text =
                                stringResource(
                                    // Format 2 is rich text
                                    if (offer.format == 2) {
                                        R.string.clipboard_rich_text
                                    } else {
                                        R.string.clipboard_text
                                    },
                                ),
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            color =
                                androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        val copied = offer.offerId in copiedOfferIds
                        val isApplyUnknown = offer.offerId in applyUnknownIds
                        val canCopy =
                            !busy &&
                                !isApplyUnknown &&
                                (offer.state == "pending" || copied)
                        val canDecline = !busy && !isApplyUnknown && !copied && offer.state == "pending"
                        val copyLabelRes =
                            if (copied) {
                                R.string.contact_clipboard_retry_confirmation
                            } else {
                                R.string.contact_clipboard_copy
                            }
                        val actionState =
                            ContactClipboardActionState(canCopy, canDecline, copyLabelRes)

                        if (isApplyUnknown) {
                            androidx.compose.material3.Text(
                                text =
                                    androidx.compose.ui.res.stringResource(
                                        R.string.contact_clipboard_apply_unknown,
                                    ),
                                color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                            )
                        }

                        if (isApplyUnknown || offer.state == "apply_unknown") {
                            androidx.compose.material3.TextButton(
                                onClick = { onApplyClick(offer) },
                                enabled = false,
                            ) {
                                androidx.compose.material3.Text(
                                    text =
                                        androidx.compose.ui.res.stringResource(
                                            R.string.contact_clipboard_apply,
                                        ),
                                )
                            }
                        } else {
                            ContactClipboardActions(
                                actionState.copyEnabled, { ContactClipboardOfferAction(onCopyClick, offer, 1).invoke() }, { ContactClipboardOfferAction(onDeclineClick, offer, 2).invoke() },
                                actionState.trustAndCopyEnabled, Modifier, stringResource(actionState.copyLabelRes),
                            )
                        }
                    }
                }
        }
    }
}
