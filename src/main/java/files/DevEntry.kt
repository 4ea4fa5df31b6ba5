package files

import app.ui.files.ActionScope
import app.ui.files.FilesViewModel.Companion.runAction
import kotlinx.coroutines.CoroutineScope

/** A claimed request slot, under the name the first commit's merged lambdas use for it. */
typealias DevEntry = ActionScope

/** Runs [task] when [request] belongs to the signed-in account. */
suspend fun FilesViewModel.runSuspend(request: DevEntry, task: suspend (CoroutineScope) -> Unit) = runAction(this, request, task)

/** Releases [request]'s slot, running [onDone] while it is still the current one. */
fun FilesViewModel.runWithLock(request: DevEntry, onDone: () -> Unit) = finishRequest(request, onDone)
