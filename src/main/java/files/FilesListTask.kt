package files

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** IO work of a files refresh (androidx.room.f_2); [kind] 1 lists the secure-share drafts, as FilesViewModel's refresh reloads them. */
class FilesListTask(
    private val viewModel: FilesViewModel,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        1 -> viewModel.secureShareImportStore.listAllMetadata()
        else -> throw IllegalStateException("FilesListTask has no kind $kind")
    }
}

/** A change of the files refresh state; [kind] 7 marks the refresh as ended. */
class FilesStateTransform(private val kind: Int) : (Boolean) -> Boolean {
    override fun invoke(refreshing: Boolean): Boolean = when (kind) {
        7 -> false
        else -> throw IllegalStateException("FilesStateTransform has no kind $kind")
    }
}
