package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.trust.ContactTrustRepository
import app.trust.ContactTrustScope
import app.trust.ManualTransferCrypto
import app.trust.TrustState
import app.ui.contacts.ContactActionLambda
import app.ui.files.MultiActionRunner
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ManualTransferE2eReceipt
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

// The members that the first commit's TransferSuspendLambda.kt (refreshCacheLocked,
// acceptManualTransfer) calls, joined to the built ones.

/** Runs a block while the signed-in auth session is still [the one given][runLocked]. */
class SessionLock(private val store: EncryptedSessionStore) {
    /**
     * Runs [block] if [session] is still the signed-in auth session and returns its result if it
     * still is afterwards; throws [app.auth.ClipMismatchException] otherwise.
     */
    suspend fun <T> runLocked(session: AuthSessionSnapshot, block: suspend () -> T): T {
        store.requireCurrentAuthSession(session)
        val result = block()
        store.requireCurrentAuthSession(session)
        return result
    }
}

/** The session check that the cache's changes run under ([CacheManager.session]). */
val CacheManager.lock: SessionLock get() = SessionLock(session)

/** Runs the contact step [contactAction], then [runner]'s follow-up; true once both ran. */
fun CacheManager.applyContactAction(contactAction: ContactActionLambda, runner: MultiActionRunner): Boolean {
    contactAction()
    runner()
    return true
}

/** The first commit's name for a contact's pin state ([ContactTrustMode]). */
typealias ContactTrustState = ContactTrustMode

/** A contact key set as pinned (or about to be) for [scope] in [state]. */
data class ContactPin(val scope: ContactTrustScope, val keySet: ContactClipboardPublicKeySet, val state: ContactTrustState)

/** A contact offer's sender checked against the contact's trusted keys: its [pin] and the check's [result]. */
class SenderVerification(val pin: ContactPin, val result: ContactInboxResult)

/** The outcome of confirming a pin. */
sealed class PinOutcome
class OperationSuccess(val value: ContactPin) : PinOutcome()
class OperationFailure(val reason: TrustState) : PinOutcome()

/** Confirms contact pins in the trust store ([ContactTrustRepository]). */
class ContactPinStore(private val trust: ContactTrustRepository) {
    /**
     * Pins [pin]'s key set for its contact: a new or unchanged pin is trusted on first use (Tofu);
     * a different key set already pinned, or no store, fails.
     */
    suspend fun confirm(pin: ContactPin): PinOutcome {
        val check = trust.registerTrust(pin.scope, pin.keySet)
        return if (check.state == TrustState.Created || check.state == TrustState.Unchanged) {
            OperationSuccess(pin.copy(state = ContactTrustState.Tofu))
        } else {
            OperationFailure(check.state)
        }
    }
}

/** The account the scope was opened for. */
val AccountDeviceScope.accountId: Account get() = session

/** Opens the account's manual E2E scope ([ManualTransferE2eRepository.openScope]). */
suspend fun ManualTransferE2eRepository.openSession(allowPendingApproval: Boolean): AccountDeviceScope =
    openScope(allowPendingApproval)

/** [ManualTransferE2eRepository.verifySession], and unless [allowPendingApproval], that the account key is approved. */
fun ManualTransferE2eRepository.verifySession(scope: AccountDeviceScope, allowPendingApproval: Boolean) {
    verifySession(scope)
    ManualTransferCrypto.ensure("manual_e2e_account_key_approval_required", allowPendingApproval || !scope.approvalPending)
}

/** The body of a relay reply, or the relay's error ([ManualTransferE2eRepository.requireBody]). */
fun <T> ManualTransferE2eRepository.unwrap(response: Response<T>, scope: AccountDeviceScope): T = requireBody(response, scope)

/** Fails once the scope's session or relay is no longer the current one. */
fun ManualTransferE2eRepository.ensureCurrent(scope: AccountDeviceScope) = verifySession(scope)

/** The contact pins of [ManualTransferE2eRepository.trust]. */
val ManualTransferE2eRepository.pinStore: ContactPinStore get() = ContactPinStore(trust)

/**
 * Checks the contact offer's [envelope] from [counterpart] against the contact's trusted keys
 * ([ManualTransferE2eRepository.receiveContactEnvelope]); gives the contact's pin. The relay's
 * transfer id is not sealed, so the check (and its replay record) runs under the envelope's own
 * operation id.
 */
suspend fun ManualTransferE2eRepository.verifySender(
    scope: AccountDeviceScope,
    @Suppress("UNUSED_PARAMETER") transferId: String,
    envelope: ManualTransferKeyEnvelope,
    counterpart: String,
): SenderVerification {
    val result = receiveContactEnvelope(scope, envelope.admission.context.operationId, envelope, counterpart)
    val keySet = result.decision.publicKeySet ?: throw app.trust.ApiError("manual_e2e_contact_security_review_required")
    return SenderVerification(ContactPin(result.decision.scope, keySet, result.decision.trustMode), result)
}

/**
 * Opens [envelope]'s file key and keeps the offer [transferId] in the scope's inbox with its
 * decrypted manifest; a second call for the same envelope keeps the stored record, another
 * envelope under the same id fails.
 */
fun ManualTransferE2eRepository.storeEnvelopeKey(
    scope: AccountDeviceScope,
    transferId: String,
    envelope: ManualTransferKeyEnvelope,
    accepted: Boolean,
): ManualTransferE2eRepository.Received {
    verifySession(scope)
    val file = ManualTransferE2eRepository.stateFile(scope, "inbox", transferId)
    if (file.isFile) {
        val stored = readJsonFile(file, ManualTransferE2eRepository.Received::class.java)
        ManualTransferCrypto.ensure("manual_e2e_transfer_metadata_changed", stored.envelope.admission.digest() == envelope.admission.digest())
        return stored
    }
    val key = unwrapManualTransferKey(scope, envelope, localKeySet(scope))
    val manifest = try {
        ManualTransferCrypto.decryptManifest(envelope, key)
    } finally {
        key.fill(0)
    }
    return ManualTransferE2eRepository.Received(transferId, envelope, manifest, accepted).also { writeJsonAtomically(file, it) }
}

/** Runs [block] under the scope's file lock [key] ([ManualTransferE2eRepository.withFileLock]). */
suspend fun <T> ManualTransferE2eRepository.withInboxLock(scope: AccountDeviceScope, key: String, block: suspend () -> T): T =
    withFileLock(scope, key, block)

/**
 * Signs the acceptance receipt of the stored offer [transferId] ([storeEnvelopeKey]) and keeps it
 * with the offer; the stored envelope must be [envelope].
 */
fun ManualTransferE2eRepository.createReceipt(
    scope: AccountDeviceScope,
    transferId: String,
    envelope: ManualTransferKeyEnvelope,
): ManualTransferE2eReceipt {
    verifySession(scope)
    val file = ManualTransferE2eRepository.stateFile(scope, "inbox", transferId)
    ManualTransferCrypto.ensure("manual_e2e_offer_unavailable", file.isFile)
    val stored = readJsonFile(file, ManualTransferE2eRepository.Received::class.java)
    ManualTransferCrypto.ensure("manual_e2e_transfer_metadata_changed", stored.envelope.admission.digest() == envelope.admission.digest())
    stored.receipt?.let { return it }
    val accepted = stored.copy(accepted = true)
    val receipt = signReceipt(scope, accepted, "receipt")
    writeJsonAtomically(file, accepted.copy(receipt = receipt))
    return receipt
}

/** The receipt as the relay's accept call takes it (JSON). */
fun ManualTransferE2eRepository.encodeReceipt(receipt: ManualTransferE2eReceipt): RequestBody =
    gson.toJson(receipt).toRequestBody("application/json".toMediaType())
