/*
 * Holds the arguments for applying one clipboard offer and, when invoked, forwards them to
 * ApplyOfferCoroutine on the IO dispatcher, returning its result.
 */
package app.clipboard

import android.content.ClipboardManager
import android.content.Context
import app.trust.ClipboardPolicy
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApplyOfferLauncher(
    private val viewModel: ClipboardViewModel,
    private val offer: ContactClipboardOfferResponse,
    private val clipboardManager: ClipboardManager,
    private val plainFallback: Boolean,
    private val callback: ClipboardPolicy,
    private val context: Context,
) {
    suspend fun invoke(): Any? {
        val dispatcher = Dispatchers.IO
        // ApplyOfferCoroutine also switches to Dispatchers.IO itself, so the nested withContext
        // runs on the same dispatcher.
        return withContext(dispatcher) {
            ApplyOfferCoroutine(viewModel, offer, clipboardManager, plainFallback, callback, context)
        }
    }
}
