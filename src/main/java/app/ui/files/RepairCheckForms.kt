package app.ui.files

import com.pritabex.app.data.repository.SecureShareImportMetadata
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The form of [RepairCheckLambda] that `app.async.BackgroundTaskLambda` case 24 builds,
 * `RepairCheckLambda(viewModel, null, 0)`: only the view model captured, no transfer id. After the
 * case has saved or removed a secure-share draft, it gives the drafts left, which the case shows.
 */
fun RepairCheckLambda(
    viewModel: FilesViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    kind: Int,
): suspend CoroutineScope.() -> List<SecureShareImportMetadata> {
    check(kind == 0) { "RepairCheckLambda kind $kind without a transfer id" }
    return { viewModel.secureShareImportStore.listAllMetadata() }
}
