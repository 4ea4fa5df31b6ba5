package app.async

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.clipboard.ClipboardViewModel
import app.ui.files.ActionScope
import app.ui.files.FilesViewModel
import com.pritabex.app.data.model.ClipboardRecentEvent
import kotlinx.coroutines.CoroutineScope

// The forms in which the first commit's callers build BackgroundTaskLambda (the merged lambda's
// captures, then its continuation and kind): each gives the coroutine body that runs its case.

/** Case 16 as `RefreshClipboardLambda` builds it: the latest clip for [request] after [clipboardId], under the current session. */
fun BackgroundTaskLambda(owner: ClipboardViewModel, clipboardId: Long?, request: Account): suspend CoroutineScope.() -> Any? =
    { BackgroundTaskLambda(16, owner, clipboardId, request).invokeSuspend(this) }

/** Case [spacing] (15: a recent clip's removal) as `RecentEventAction` builds it. */
fun BackgroundTaskLambda(
    viewModel: ClipboardViewModel,
    event: ClipboardRecentEvent,
    owner: Account,
    @Suppress("UNUSED_PARAMETER") next: Any?,
    spacing: Int,
): suspend CoroutineScope.() -> Unit =
    { BackgroundTaskLambda(spacing, viewModel, event, owner).invokeSuspend(this) }

/** A Files action case ([kind] 18 to 22) in a claimed [request] slot, as `ReviewActionCallback` builds case 21. */
fun BackgroundTaskLambda(viewModel: FilesViewModel, request: ActionScope, captured: Any?, kind: Int): suspend CoroutineScope.() -> Unit =
    { BackgroundTaskLambda(kind, viewModel, request, captured).invokeSuspend(this) }

/** Case 10 as `ForegroundSendJob` builds it: [block] runs for the account of [session] only. */
fun BackgroundTaskLambda(session: AuthSessionSnapshot, block: suspend () -> Any?, @Suppress("UNUSED_PARAMETER") next: Any?): suspend (Account) -> Any? =
    { account -> BackgroundTaskLambda(10, null, session, block).invokeSuspend(account) }
