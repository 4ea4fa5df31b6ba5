package app.ui.files

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.trust.ApiError
import com.pritabex.app.R
import com.pritabex.app.data.model.ContactTransferMutationResponse
import com.pritabex.app.data.repository.BatchRepository2
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.TransferRecord
import java.io.File
import kotlinx.coroutines.CancellationException
import protocol.ManualTransferProtocol

/*
 * The names the contact offer pieces (ContactOfferRowContent, ImportActionLambda,
 * RepositoryResultHandler) use for the view model's request slot and its merged callbacks.
 */
typealias ActionTarget = ActionScope
internal typealias FilesViewModelAction = FilesActionLambda
internal typealias FilesViewModelFollowUp = FilesCallback

/** Runs [action] while [target] is still the view model's current request ([FilesViewModel.finishRequest]). */
internal fun FilesViewModel.postResult(target: ActionTarget, action: () -> Any?) = finishRequest(target) { action() }

/** Releases [target]'s request slot and then runs [onDone] ([FilesViewModel.releaseRequest]). */
internal fun FilesViewModel.runWithLock(target: ActionScope, onDone: () -> Any?) = releaseRequest(target) { onDone() }

/** Runs [action] when [request] belongs to the signed-in account, as [FilesViewModel.runSuspendAction] does for a plain one. */
internal suspend fun FilesViewModel.runSuspendAction(request: ActionScope, action: suspend () -> Unit) {
    if (isOwner(request.account)) action()
}

/** Accepts the contact offer [record]: its file is checked, decrypted into the inbox and a receipt sent back. */
internal suspend fun FileRepository.updateRecord(record: TransferRecord): Result<File> = try {
    Result.success(BatchRepository2(api, manualE2e, outboxDao, store, session, context).acceptContactTransfer(record))
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}

/** Declines the contact offer [record]; the relay drops it from the offers and its file is not sent. */
internal suspend fun FileRepository.removeRecord(record: TransferRecord): Result<ContactTransferMutationResponse> = try {
    val response = api.declineContactTransfer(record.id)
    val body = response.body()
    if (!response.isSuccessful || body == null) {
        response.errorBody()?.close()
        throw ApiError(ManualTransferProtocol.errorCodeFor(response.code()))
    }
    Result.success(body)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}

/** A contact offer row's button: accept (kind 0) or decline (any other kind) the [offer]. */
internal class ContactClickHandler(
    private val viewModel: FilesViewModel,
    private val offer: TransferRecord,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() = viewModel.respondToContactOffer(offer, kind)
}

@Composable
internal fun AcceptOfferLabel() = Text(stringResource(R.string.files_contact_offer_accept))

@Composable
internal fun DeclineOfferLabel() = Text(stringResource(R.string.files_contact_offer_decline))
