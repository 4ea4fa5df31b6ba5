package com.pritabex.app.data.repository

import app.auth.Account
import app.injection.AppComponentImpl
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import dagger.hilt.internal.GeneratedComponentManagerHolder
import kotlinx.coroutines.CoroutineScope

/**
 * What the user confirmed for a joined device's approved file-key grant ([confirmFileKeys]): the
 * account, the device the grant was made for, the grant's digest (URL-safe Base64, no padding),
 * the key set's directory revision and grant epoch, and the security code shown. [forceRefresh]
 * loads the own key set anew instead of the one the confirmation was prepared from.
 */
data class FileKeyConfirmation(
    val accountId: Account,
    val forceRefresh: Boolean,
    val deviceId: String,
    val digest: String,
    val directoryRevision: Long,
    val grantEpoch: Long,
    val fingerprint: String,
)

/** The confirmed file keys could not be kept; the keys held before stay. */
class FileKeySaveException(message: String) : IllegalStateException(message)

/**
 * The state a file-key confirmation is checked against: the signed-in [account], the join request
 * [grantId] whose grant is stored for this device, the account's key-set participant [contactId],
 * this device's public key and the account's published key set.
 */
class FileKeySnapshot(
    val account: Account,
    val grantId: String,
    val contactId: String,
    val devicePublicKey: String,
    val keySet: ContactClipboardKeySetResponse,
    val publicKeys: ContactClipboardPublicKeySet,
)

/** The account's user id (the grant snapshot's owner). */
val Account.userId: String get() = id

/**
 * The own-file-keys approval the user submitted from the Files tab ([app.ui.files.OutboxSubmitLambda]):
 * the confirmation the review answered ([ApprovalResult.request]) is confirmed with the code the
 * user compared ([confirmFileKeys], through the app's contact key repository).
 */
class TransferSuspendLambda(
    private val approvals: FileApprovalRepository,
    private val review: ApprovalResult,
    private val comparedCode: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val confirmation = review.request as? FileKeyConfirmation
            ?: throw IllegalStateException("File security changed. Refresh to check it again.")
        confirmFileKeys(approvals.contactKeys, confirmation, comparedCode)
    }
}

/** The app graph's contact key repository (the one Hilt keeps for the app), reached from the approvals' context. */
internal val FileApprovalRepository.contactKeys: ContactClipboardKeyRepository
    get() = ((context.applicationContext as GeneratedComponentManagerHolder).generatedComponent() as AppComponentImpl)
        .contactClipboardSecurityProvider.get() as ContactClipboardKeyRepository
