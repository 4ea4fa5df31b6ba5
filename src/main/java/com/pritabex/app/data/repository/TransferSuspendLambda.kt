/*
 * Holds three suspending helpers. The first applies a contact action under the cache mutex and a
 * session lock, and reports whether it was applied. The second copies 2–100 selected files into a
 * manual outbox directory, inserts them as one queued batch and schedules outbox work. The third
 * checks an end-to-end encrypted contact offer against what was displayed and against its fetched
 * key envelope, confirms first-use trust, stores the key, builds a receipt and accepts the offer.
 * Account or session checks are repeated around each awaited step, so a change of signed-in
 * account stops the operation partway.
 */
package com.pritabex.app.data.repository

import app.ui.files.MultiActionRunner
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.clipboard.ManualTransferE2eReceipt
import com.pritabex.app.data.clipboard.ManualTransferKeyEnvelope
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.ManualTransferDto
import app.ui.contacts.ContactActionLambda
import crypto.E2eException
import crypto.E2eGuard
import display.OfferDisplay
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.Response
import storage.FileCopier
import work.OutboxWorkScheduler
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID

/**
 * Runs the contact action under the cache mutex. Returns false when the session
 * changed before the action could be applied.
 */
internal suspend fun refreshCacheLocked(
    cacheManager: CacheManager,
    session: AuthSessionSnapshot,
    contactAction: ContactActionLambda,
    runner: MultiActionRunner,
): Boolean = cacheManager.mutex.withLock {
    // The result stays false when runLocked throws ClipMismatchException, which is swallowed, so a
    // mismatch returns false instead of propagating.
    var applied = false
    try {
        // The cache mutex is always taken before the session lock.
        applied = cacheManager.lock.runLocked(session) {
            cacheManager.applyContactAction(contactAction, runner)
        }
    } catch (_: ClipMismatchException) {
    }
    applied
}

/**
 * Copies the selected files into the manual outbox and queues them as one batch.
 * Returns the client batch id.
 */
internal suspend fun prepareBatch(
    account: AccountScope,
    expectedAccount: Account?,
    repository: BatchTransferRepository,
    files: List<SelectedFile>,
    recipientDeviceId: String,
    recipientName: String,
): String {
    val context = repository.context
    val sessionStore = repository.sessionStore
    val accountGuard = repository.accountGuard
    // A null expectedAccount skips both the account comparison and session activation.
    if (expectedAccount != null && account.accountId != expectedAccount) {
        throw IllegalArgumentException("The signed-in account changed before preparing the selected files")
    }
    if (expectedAccount != null) {
        sessionStore.activate(expectedAccount)
    }
    val sessionSnapshot = sessionStore.capture {
        repository.matchesSession(account, expectedAccount)
    }
    // One file or 101 files are rejected, while exactly 2 or 100 pass; this check runs after the
    // session snapshot is captured.
    if (files.size !in 2..100) {
        throw IllegalArgumentException("A batch must contain 2\u2013100 files")
    }
    if (!repository.supportsBatchTransfer(recipientDeviceId, sessionSnapshot)) {
        throw IllegalArgumentException("Update and open PritaBex on the receiving device before sending multiple files")
    }
    accountGuard.ensureActive(account)
    val clientBatchId = UUID.randomUUID().toString()
    val batch = OutboxBatch(files.size, 16, "pending", account.ownerScope, clientBatchId, null)
    val outboxDir = File(context.filesDir, "manual-outbox")
    outboxDir.mkdirs()
    // Holds only the files already copied, and it is handed to discardBatch if anything later
    // fails.
    val stagedFiles = ArrayList<File>()
    try {
        val items = files.mapIndexed { index, selected ->
            accountGuard.ensureActive(account)
            // The index makes each id unique within the batch, for example queued_<batchId>_0 and
            // then queued_<batchId>_1. The same id names the staged file.
            val itemId = "queued_${clientBatchId}_$index"
            val destination = File(outboxDir, itemId)
            // The account is checked before and after each copy, so an account change during a
            // copy fails before an item is built for it.
            FileCopier.copy(destination, selected.openStream())
            stagedFiles.add(destination)
            accountGuard.ensureActive(account)
            OutboxItem(
                id = itemId,
                fileName = FileNames.sanitize(selected.name),
                displayName = FileNames.sanitize(selected.name),
                sizeBytes = destination.length(),
                createdAt = Instant.now().toString(),
                chunkCount = 1,
                status = "queued",
                batchId = batch.batchKey,
                recipientDeviceId = recipientDeviceId,
                localPath = destination.absolutePath,
                recipientName = recipientName,
                mimeType = selected.mimeType,
            )
        }
        // Items are inserted only inside runIfActive, and any result other than true, including
        // null, is treated as an account change.
        val committed = accountGuard.runIfActive(account) {
            repository.insertOutboxItems(items)
        }
        if (committed != true) {
            throw IllegalStateException("The signed-in account changed while preparing the transfer")
        }
        accountGuard.ensureActive(account)
        // Work is scheduled only after the insert has committed.
        OutboxWorkScheduler.schedule(context)
        return clientBatchId
    } catch (e: Exception) {
        // Clean up the staged files even if the caller was cancelled.
        withContext(NonCancellable) {
            // Runs for every exception, including the ones this function throws itself. The
            // original exception is then rethrown.
            repository.discardBatch(account, stagedFiles, batch)
        }
        throw e
    }
}

/**
 * Verifies an end-to-end encrypted contact offer against the displayed details and accepts it.
 */
internal suspend fun acceptManualTransfer(
    repository: ManualTransferE2eRepository,
    expectedAccount: Account,
    displayedSender: String,
    displayedFileName: String,
    transferId: String,
): Response<*> {
    val session = repository.openSession(false)
    E2eGuard.require("manual_e2e_session_changed", session.accountId == expectedAccount)
    repository.verifySession(session, false)
    val offers: Iterable<ManualTransferDto> =
        repository.unwrap(repository.api.getContactTransferOffers(), session)
    // A missing id and a duplicated id both end in offer_unavailable.
    val offer = offers.singleOrNull { it.id == transferId }
        ?: throw E2eException("manual_e2e_offer_unavailable")
    val counterpart = offer.counterpartUserId
        ?: throw E2eException("manual_e2e_wrong_recipient")
    // Rejects the offer when the sender or file name the user saw no longer matches the fetched
    // offer.
    E2eGuard.require(
        "manual_e2e_displayed_offer_changed",
        OfferDisplay.matches(displayedSender, displayedFileName, offer.e2eDigest, counterpart),
    )
    val envelope: ManualTransferKeyEnvelope =
        repository.unwrap(repository.api.manualE2eEnvelope(transferId), session)
    // The envelope's admission digest must match both the offer's top-level digest and its nested
    // e2e digest. The offer must still be pending, and its file name, size and lowercased content
    // hash must match the admission.
    E2eGuard.require(
        "manual_e2e_transfer_metadata_changed",
        offer.e2eDigest == envelope.admission.digest() &&
            offer.e2e?.admission?.digest() == envelope.admission.digest() &&
            offer.status == "pending" &&
            offer.originalFileName == envelope.admission.context.fileName &&
            offer.sizeBytes == envelope.admission.wireLength &&
            offer.contentHash?.lowercase() == envelope.admission.wireHash,
    )
    val verification = repository.verifySender(session, transferId, envelope, counterpart)
    // A first-use pin is confirmed only while the session is current before and after. The
    // confirmation must succeed and leave the state at Tofu.
    if (verification.pin.state == ContactTrustState.FirstUse) {
        repository.ensureCurrent(session)
        val outcome = repository.pinStore.confirm(verification.pin)
        E2eGuard.require(
            "manual_e2e_contact_security_review_required",
            outcome is OperationSuccess && outcome.value.state == ContactTrustState.Tofu,
        )
        repository.ensureCurrent(session)
    }
    repository.storeEnvelopeKey(session, transferId, envelope, false)
    // Only an envelope with an empty receiverDevice passes, because the error code marks any other
    // envelope as not a contact offer.
    E2eGuard.require(
        "manual_e2e_not_contact_offer",
        envelope.admission.context.receiverDevice.isEmpty(),
    )
    // Receipt creation is serialized per transfer under the key inbox:<transferId>.
    val receipt: ManualTransferE2eReceipt = repository.withInboxLock(session, "inbox:$transferId") {
        repository.createReceipt(session, transferId, envelope)
    }
    repository.ensureCurrent(session)
    // The response is returned unchanged whatever its HTTP status, but only if the session is
    // still current afterwards.
    val response = repository.api.acceptContactTransfer(transferId, repository.encodeReceipt(receipt))
    repository.ensureCurrent(session)
    return response
}
