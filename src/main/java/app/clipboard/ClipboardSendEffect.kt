/*
 * Starts the contact clipboard offer flow for one response by passing six lambdas to
 * handleContactClipboardOffer. These lambdas mark the offer in progress, accept it, report
 * acceptance, a policy block or a failure, and then clear the in-progress flag.
 */
package app.clipboard

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.auth.Account
import app.trust.ClipboardPolicy
import com.pritabex.app.data.model.ContactClipboardOfferResponse

@Composable
internal fun ClipboardSendEffect(
    response: ContactClipboardOfferResponse,
    owner: Account,
    viewModel: ClipboardViewModel,
    context: Context,
    clipboardManager: ClipboardManager,
    plainFallback: Boolean,
    policy: ClipboardPolicy
) {
    // Keyed on response only, so a change to owner, policy or plainFallback alone does not restart
    // the flow.
    LaunchedEffect(response) {
        handleContactClipboardOffer(
            { viewModel.setOfferInProgress(owner, true) },
            {
                viewModel.acceptContactClipboardOffer(
                    response,
                    clipboardManager,
                    plainFallback,
                    policy,
                    context
                )
            },
            { viewModel.onContactOfferAccepted(response, context, owner) },
            { viewModel.onContactOfferBlocked(policy, response, context, owner) },
            { viewModel.onContactOfferFailed(context, owner, response) },
            { viewModel.setOfferInProgress(owner, false) }
        )
    }
}
