/*
 * Runs one clipboard refresh as a coroutine block chosen by kind: kind 0 passes the request's
 * owner and cursor to RefreshClipboardLambda.
 */
package clipboard

import app.clipboard.RefreshClipboardLambda
import com.pritabex.app.data.repository.RefreshRequest
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Kind 0: the built poll for the latest clip ([RefreshClipboardLambda]) for [request]. */
class HandleRefreshTask(
    private val viewModel: ClipboardViewModel,
    private val request: RefreshRequest,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    /**
     * The kind is checked only when the block runs, so an unknown kind fails at invoke, not at
     * construction.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> RefreshClipboardLambda(viewModel, request.owner, request.cursor).invoke()
        else -> throw IllegalStateException("HandleRefreshTask has no kind $kind")
    }
}
