/*
 * Resolves a query inside a coroutine. Case 0 waits for the devices, then pairs the PlatformLabels
 * result for the folder ids with the selected ids. Any other case asks contactClipboardTransfer
 * for the query's security.
 */
package app.clipboard

import app.labels.PlatformLabels
import kotlinx.coroutines.CoroutineScope

class LoadQueryLambda(
    private val viewModel: ContactClipboardViewModel,
    private val query: String,
    private val caseIndex: Int
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? {
        return when (caseIndex) {
            0 -> {
                val repo = viewModel.deviceRepository
                repo.awaitDevices()
                val devices = repo.folderIdsView.value as List<*>
                PlatformLabels.resolve(query, devices) to repo.selectedIdsView.value
            }
            else -> viewModel.contactClipboardTransfer.resolveSecurity(query)
        }
    }
}
