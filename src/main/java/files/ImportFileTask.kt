/*
 * For kind 0 this suspend task copies the downloaded file to the picked Uri through the view
 * model's copyToUri and returns whatever that call returns.
 */
package files

import android.content.Context
import android.net.Uri
import app.ui.files.JoinInvite
import kotlinx.coroutines.CoroutineScope
import java.io.File
import kotlin.coroutines.Continuation

/** Kind 0: copies the downloaded [file] to the picked [uri] (FilesViewModel.copyToUri). */
internal class ImportFileTask(
    private val viewModel: FilesViewModel,
    private val target: JoinInvite,
    private val context: Context,
    private val uri: Uri,
    private val file: File,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    /**
     * Any kind other than 0 throws IllegalStateException, and the continuation argument plays no
     * part in the result.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> viewModel.copyToUri(target, context, uri, file)
        else -> throw IllegalStateException("ImportFileTask has no kind $kind")
    }
}
