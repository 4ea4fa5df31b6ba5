/*
 * Performs repair work for an email, with the path chosen by variant. Any nonzero variant revokes
 * the share link. Variant 0 runs repository work on the IO dispatcher and then a sync.
 */
package app.ui.files

import com.pritabex.app.data.repository.ContactSyncAction
import com.pritabex.app.data.repository.ManualTransferE2eCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RepairCheckLambda(
    private val viewModel: FilesViewModel,
    private val email: String,
    private val variant: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        if (variant != 0) {
            viewModel.revokeShareLink(email)
        } else {
            val fileRepository = viewModel.fileRepository
            val contactRepository = viewModel.batchRepository
            // The first ContactSyncAction result is cast to Boolean. True runs a second
            // ContactSyncAction on the batch repository, and false falls back to
            // ManualTransferE2eCoroutine on the file repository.
            if (withContext(
                    Dispatchers.IO,
                    ContactSyncAction(contactRepository, email, 1),
                ) as Boolean
            ) {
                withContext(
                    Dispatchers.IO,
                    ContactSyncAction(contactRepository, email, 0),
                )
            } else {
                withContext(
                    Dispatchers.IO,
                    ManualTransferE2eCoroutine(fileRepository, email, 3),
                )
            }
            // The sync runs after either branch, back on the caller's dispatcher.
            fileRepository.runSync()
            // Variant 0 yields Unit whatever the sync returns.
            Unit
        }
}
