/*
 * Turns the result of applying a contact clipboard offer into UI state changes on the view model.
 * The private mode picks the path. The constructor taking the offer first sets mode 0 and expects
 * a ContactClipboardResult. The constructor taking the context first sets mode 1, which treats the
 * value as an Exception with an unknown outcome. Every state update takes effect only while the
 * account captured at construction equals the token store's current identity; otherwise the state
 * is returned unchanged.
 */
package app.clipboard

import android.content.Context
import app.auth.Account
import com.pritabex.app.R
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.ContactClipboardApplyOutcome
import com.pritabex.app.data.repository.ContactClipboardResult
import kotlinx.coroutines.flow.update

class ClipboardResultHandler private constructor(
    private val mode: Int,
    private val context: Context,
    private val viewModel: ClipboardViewModel,
    private val key: Account,
    private val offer: ContactClipboardOfferResponse,
) : (Any?) -> Unit {

    constructor(
        context: Context,
        viewModel: ClipboardViewModel,
        key: Account,
        offer: ContactClipboardOfferResponse,
    ) : this(mode = 1, context, viewModel, key, offer)

    constructor(
        offer: ContactClipboardOfferResponse,
        context: Context,
        viewModel: ClipboardViewModel,
        key: Account,
    ) : this(mode = 0, context, viewModel, key, offer)

    override fun invoke(result: Any?) {
        when (mode) {
            0 -> {
                // Mode 0 casts without checking, so a value of any other type throws
                // ClassCastException here.
                val res = result as ContactClipboardResult<*>
                when (res) {
                    is ContactClipboardResult.Success<*> -> {
                        val success = res.value as ContactClipboardApplyOutcome
                        // True only for the pair offer.format 2 and success.format 1; for example,
                        // offer.format 2 with success.format 2 gives false, and so does
                        // offer.format 1 with success.format 1.
                        val appliedByFallback =
                            offer.format == 2 &&
                                success.format == 1
                        // Every outcome follows a write; only a journal that could not record it is unsaved.
                        val copied = true
                        // Only the reason code "journal_unavailable" marks the copy as unsaved;
                        // any other code, including null, counts as saved.
                        val saved = success.reasonCode != "journal_unavailable"
                        if (success.unconfirmed) {
                            // Checked in order: an unsaved fallback joins the fallback and
                            // not-saved texts with a space, any other unsaved result shows only
                            // the not-saved text, and a saved result shows the fallback or the
                            // regular pending-acknowledgement text.
                            val message = when {
                                appliedByFallback && !saved ->
                                    "${context.getString(R.string.clipboard_plain_fallback_copied)} ${context.getString(R.string.contact_clipboard_copy_not_saved)}"
                                !saved -> context.getString(R.string.contact_clipboard_copy_not_saved)
                                copied -> {
                                    if (appliedByFallback) {
                                        context.getString(R.string.contact_clipboard_plain_fallback_ack_pending)
                                    } else {
                                        context.getString(R.string.contact_clipboard_ack_pending_after_copy)
                                    }
                                }
                                else -> context.getString(R.string.contact_clipboard_ack_pending)
                            }
                            // Read once before the update, so the comparison inside the lambda
                            // uses this identity even if update re-runs the lambda after a
                            // concurrent change.
                            val currentIdentity = viewModel.tokenStore.currentIdentity()
                            viewModel.uiState.update { state ->
                                if (key == currentIdentity) {
                                    // A saved copy moves the offer id into the
                                    // pending-acknowledgement set and out of the unknown set, and
                                    // an unsaved copy does the reverse, so the id ends up in
                                    // exactly one of the two; the apply mode becomes "plain" only
                                    // for a fallback copy.
                                    state.copy(
                                        statusMessage = message,
                                        pendingContactAckOfferIds =
                                            if (saved) state.pendingContactAckOfferIds + offer.offerId
                                            else state.pendingContactAckOfferIds - offer.offerId,
                                        contactApplyUnknownOfferIds =
                                            if (saved) state.contactApplyUnknownOfferIds - offer.offerId
                                            else state.contactApplyUnknownOfferIds + offer.offerId,
                                        contactClipboardApplied = copied,
                                        contactClipboardApplyMode = if (copied && appliedByFallback) "plain" else null,
                                    )
                                } else {
                                    state
                                }
                            }
                        } else {
                            // No acknowledgement outstanding: drop the offer from the list and refresh
                            val currentIdentity = viewModel.tokenStore.currentIdentity()
                            viewModel.uiState.update { state ->
                                if (key == currentIdentity) {
                                    state.copy(
                                        contactClipboardOffers = state.contactClipboardOffers.filter { it.offerId != offer.offerId },
                                        pendingContactAckOfferIds = state.pendingContactAckOfferIds - offer.offerId,
                                        contactApplyUnknownOfferIds = state.contactApplyUnknownOfferIds - offer.offerId,
                                        contactClipboardApplied = copied,
                                        contactClipboardApplyMode = if (copied && appliedByFallback) "plain" else null,
                                    )
                                } else {
                                    state
                                }
                            }
                            // Called after the local update, so the offer is already gone from the
                            // state when the refresh begins.
                            viewModel.refreshContactClipboard()
                        }
                    }
                    is ContactClipboardResult.Pending -> {
                        // Only this reason code is recorded as an unknown outcome with a status
                        // message; every other pending reason goes to applyTransferFailure along
                        // with the captured account.
                        if (res.reasonCode == "apply_outcome_unknown") {
                            val currentIdentity = viewModel.tokenStore.currentIdentity()
                            viewModel.uiState.update { state ->
                                if (key == currentIdentity) {
                                    state.copy(
                                        statusMessage = context.getString(R.string.contact_clipboard_apply_unknown),
                                        contactApplyUnknownOfferIds = state.contactApplyUnknownOfferIds + offer.offerId,
                                    )
                                } else {
                                    state
                                }
                            }
                        } else {
                            viewModel.applyTransferFailure(res, key)
                        }
                    }
                }
            }
            else -> {
                // Any non-Exception value makes this cast throw; the same generic unknown-outcome
                // text is set as both the status and the apply error.
                val exception = result as Exception
                val message = context.getString(R.string.contact_clipboard_apply_unknown)
                val currentIdentity = viewModel.tokenStore.currentIdentity()
                viewModel.uiState.update { state ->
                    if (key == currentIdentity) {
                        state.copy(
                            statusMessage = message,
                            contactClipboardApplyError = message,
                            contactApplyUnknownOfferIds = state.contactApplyUnknownOfferIds + offer.offerId,
                        )
                    } else {
                        state
                    }
                }
            }
        }
    }
}
