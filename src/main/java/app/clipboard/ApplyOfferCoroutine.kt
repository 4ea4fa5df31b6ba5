/*
 * Runs the contact clipboard continuation for one offer on the IO dispatcher with the view model's
 * transfer repository, and returns its result unchanged.
 */
package app.clipboard

import android.content.ClipboardManager
import android.content.Context
import app.trust.ClipboardPolicy
import app.trust.isActivityInteractive
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import com.pritabex.app.data.repository.runContactClipboardContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApplyOfferCoroutine(
    viewModel: ClipboardViewModel,
    offer: ContactClipboardOfferResponse,
    clipboardManager: ClipboardManager,
    plainFallback: Boolean,
    callback: ClipboardPolicy,
    context: Context,
): Any? {
    val repo = viewModel.contactClipboardTransfer
    // Because this is a lambda, interactivity is checked whenever the continuation invokes it
    // rather than once here.
    val store = { isActivityInteractive(context) }
    return withContext(Dispatchers.IO) {
        runContactClipboardContinuation(offer, repo, plainFallback, callback, store, clipboardManager)
    }
}
