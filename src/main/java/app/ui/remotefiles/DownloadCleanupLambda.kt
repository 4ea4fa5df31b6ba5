package app.ui.remotefiles

import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import com.pritabex.app.data.model.BrowseEntry
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Downloads [entry] of [list]'s device, then hands the file, the session and the download's end
 * ([CancelTimeoutAction] 1 for [counter]) to [then]; a failure's message goes to [onShow].
 */
class DownloadCleanupLambda(
    private val viewModel: RemoteFilesViewModel,
    private val session: AuthSessionSnapshot,
    private val list: FileList,
    private val entry: BrowseEntry,
    private val then: Function4<*, *, *, *, *>,
    private val onShow: Function1<*, *>,
    private val counter: Long,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        val onError = onShow as (String) -> Unit
        try {
            when (val result = viewModel.fetch(list.device, entry, session)) {
                is File -> (then as suspend (Any?, Any?, Any?) -> Any?)(result, session, CancelTimeoutAction(counter, viewModel, 1))
                else -> onError(result.toString())
            }
        } catch (e: ClipMismatchException) {
            onError(e.message ?: "Session changed")
        }
    }
}
