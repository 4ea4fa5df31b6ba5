package app.transfer

import app.auth.Account
import app.auth.AuthSessionSnapshot
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.service.ShareReceiverActivity

/** The share send's clean-up job ([ShareImportLambda] kind 1): it deletes each sent import. */
typealias ClipboardRetryState = TransferJob

/**
 * [ShareImportLambda] kind 1's send for the current account: [ShareResultLambda] sends [items] to
 * [device], and [retryState] deletes the imports it sent.
 */
class ShareDeliveryLambda(
    private val device: CachedDevice,
    private val activity: ShareReceiverActivity,
    private val retryState: ClipboardRetryState,
    private val items: List<SecureShareImportMetadata>,
    private val session: AuthSessionSnapshot,
) : suspend (Account) -> Unit {
    override suspend fun invoke(account: Account) =
        ShareResultLambda(device, activity, retryState::processAll, items, session)(account)
}

