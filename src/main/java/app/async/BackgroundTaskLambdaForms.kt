package app.async

import app.auth.Account
import app.clipboard.ClipboardViewModel
import com.pritabex.app.data.model.ClipboardRecentEvent
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The launch block of case [spacing] over a clipboard history item (RecentEventAction case 1 starts
 * case 15: [event] is removed from [owner]'s history). [next] is the decompiled continuation slot.
 */
internal fun BackgroundTaskLambda(
    viewModel: ClipboardViewModel,
    event: ClipboardRecentEvent,
    owner: Account,
    @Suppress("UNUSED_PARAMETER") next: Continuation<*>?,
    spacing: Int,
): suspend CoroutineScope.() -> Unit = {
    BackgroundTaskLambda(spacing, viewModel, event, owner).invokeSuspend(this)
}
