/*
 * Runs one of eight suspend operations, chosen by the integer variant that each constructor fixes:
 * checking a relay's admission of an own batch against prepared outbox state, reporting a file
 * event, cleaning up after a cancelled upload, two contact-trust review steps, withdrawing a
 * device link request, applying a contact device grant, and running share-link uploads in
 * parallel. Each constructor stores its arguments in five untyped lateinit fields, and invoke
 * casts them back according to the variant. A field read by a variant whose constructor never set
 * it throws UninitializedPropertyAccessException. A mismatched type fails with ClassCastException.
 */
package com.pritabex.app.data.repository

import android.content.SharedPreferences
import androidx.compose.ui.text.c_2
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.db.ShareLinkUploadIntent
import com.pritabex.app.data.model.FileEventRequest
import com.pritabex.app.data.model.ManualOwnBatchAdmittedBinding
import app.trust.ApiError
import e2e.ClipboardIdentity
import e2e.ContactKeyChange
import e2e.ContactTrustStatus
import e2e.Identifiers
import app.trust.ManualTransferCrypto
import e2e.PreferenceAction
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import parallel.ParallelWork
import tasks.RequestRunner
import app.data.support.ClipboardSupport

/**
 * The primary constructor is private and only sets variant, so every instance comes from a
 * secondary constructor whose fields match the variant that invoke reads.
 */
class ManualTransferSuspendAction private constructor(val variant: Int) {
    // Captured values; which of them are set depends on the variant.
    lateinit var token: String
    /**
     * token is set by the constructors for variants 1, 2, 4 and 7, and variant 0 assigns it inside
     * invoke; primary is only used by variants 0, 1 and 2.
     */
    lateinit var primary: Any
    lateinit var items: Any
    lateinit var helper: Any
    lateinit var context: Any

    /**
     * Variant 3 reviews a changed contact key shown in an AccountInfo and records the new key set
     * as trusted.
     */
    constructor(view: AccountInfo, uploader: ManualTransferE2eRepository) : this(3) {
        context = view
        helper = uploader
    }

    /**
     * Variant 1 reports a file event: token is the file id, and helper and context carry the two
     * event strings.
     */
    constructor(
        host: ClipSyncHost,
        snapshot: AuthSessionSnapshot,
        fileId: String,
        event: String,
        detail: String,
    ) : this(1) {
        primary = host
        items = snapshot
        token = fileId
        helper = event
        context = detail
    }

    /**
     * Variant 0 checks a relay's admission binding for an own batch against the prepared state of
     * each outbox record.
     */
    constructor(
        itemKey: ManualBatch,
        records: List<OutboxItem>,
        uploader: ManualTransferE2eRepository,
        binding: ManualOwnBatchAdmittedBinding,
    ) : this(0) {
        primary = itemKey
        items = records
        helper = uploader
        context = binding
    }

    /**
     * Variant 4 re-checks or approves the trust of a contact whose key set was reviewed under the
     * given account.
     */
    constructor(uploader: ManualTransferE2eRepository, account: Account, contactId: String) : this(4) {
        helper = uploader
        context = account
        token = contactId
    }

    /**
     * Variant 5 withdraws a pending device link request and then waits for its status.
     */
    constructor(repository: DeviceLinkRepository, request: DeviceLinkRequest) : this(5) {
        helper = repository
        context = request
    }

    /**
     * Variant 6 prepares and applies a contact device grant for the current account.
     */
    constructor(sync: ContactGrantSync) : this(6) {
        context = sync
    }

    /**
     * Variant 7 uploads the share-link intents' operations in parallel; token carries the link id.
     */
    constructor(
        intents: List<ShareLinkUploadIntent>,
        uploader: ShareLinkUploader,
        account: Account,
        linkId: String,
    ) : this(7) {
        items = intents
        helper = uploader
        context = account
        token = linkId
    }

    /**
     * Variant 2 runs after an upload was cancelled: it either keeps the item as a failure or
     * discards its data.
     */
    constructor(
        cause: CancellationException,
        ownerId: String,
        host: ClipSyncHost,
        fileRecordId: String,
        file: File,
    ) : this(2) {
        primary = cause
        token = ownerId
        items = host
        helper = fileRecordId
        context = file
    }

    /**
     * The suppression covers the list casts in variants 0 and 7, which check only that the value
     * is a List and not its element type. The scope argument is used only by variant 7. Variant 0
     * returns false or the validity result, variant 5 returns a DeviceLinkStatus, variant 7
     * returns what forEachLimited returns, and the rest return Unit.
     */
    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(scope: CoroutineScope): Any? {
        return when (variant) {
            0 -> {
                val records = items as List<OutboxItem>
                val itemKey = primary as ManualBatch
                val upload = helper as ManualTransferE2eRepository
                val binding = context as ManualOwnBatchAdmittedBinding
                // A null token ends the check with false before any session is opened or any file
                // is read.
                val recordToken = ClipboardSupport.prepareToken(itemKey, records) ?: return false
                token = recordToken
                val session = upload.openScope(false)
                val local = upload.localKeySet(session)
                val publicKeySet = local.publicKeySet
                // localAdmissions follows the order set by the comparator, not the input order.
                // The session is re-verified before each record is read.
                val localAdmissions = records.sortedWith(RepositoryComparator(1)).map { record ->
                    upload.verifySession(session)
                    // The batch index is the part of fileRecordId after the last '_', so
                    // "queued_b7_2" gives 2; a non-numeric suffix gives null.
                    val requestIndex = record.fileRecordId.substringAfterLast('_').toIntOrNull()
                    // Each record's prepared state lives under the session directory at
                    // outbox/<hash of fileRecordId>/state.json.
                    val prepared = upload.readJsonFile(
                        File(session.directory, "outbox/${ManualTransferE2eRepository.hashString(record.fileRecordId)}/state.json"),
                        ManualTransferE2eRepository.Prepared::class.java,
                    )
                    prepared.envelope.validateManifest()
                    prepared.logical.encode()
                    // The ten values and their order are the ones OutboxPreparationLambda binds
                    // (relay, account, device, row, name, target device, "", null, batch, index).
                    // Any change alters the fingerprint and fails the check below. The file name
                    // falls back to "file" and is trimmed, the same way the fileName comparison
                    // does it.
                    val aad = upload.gson.toJson(
                        listOf(
                            session.relay,
                            session.participantId,
                            session.deviceId,
                            record.fileRecordId,
                            (record.originalFileName ?: "file").trim(),
                            record.targetDeviceId,
                            "",
                            null,
                            itemKey.clientBatchId,
                            requestIndex,
                        ),
                    ).toByteArray(Charsets.UTF_8)
                    // All four must hold: the stored binding equals the hash of the aad above, the
                    // logical length, widened to Long, equals sizeBytes, there is no note, and the
                    // admitted file name matches. For example, a record with a null
                    // originalFileName must have been admitted as "file". Any mismatch throws with
                    // the given code.
                    ManualTransferCrypto.ensure(
                        "own_batch_admitted_binding_invalid",
                        prepared.binding == ManualTransferE2eRepository.hashBytes(aad) &&
                            prepared.logical.length.toLong() == record.sizeBytes &&
                            prepared.logical.note == null &&
                            prepared.envelope.admission.context.fileName == (record.originalFileName ?: "file").trim(),
                    )
                    prepared.envelope.admission
                }
                // The session is verified before and after the batch check, so a session that
                // changes during validation still fails even though a result was already computed.
                upload.verifySession(session)
                ClipboardSupport.isBatchValid(
                    binding,
                    itemKey,
                    recordToken,
                    session.ownerId,
                    session.deviceId,
                    session.participantId,
                    publicKeySet,
                    localAdmissions,
                    ManualTransferE2eRepository.now(),
                ).also {
                    upload.verifySession(session)
                }
            }

            1 -> {
                val snapshot = items as AuthSessionSnapshot
                val floatingSession = primary as ClipSyncHost
                try {
                    // The snapshot is tracked before the request is built, so the call itself also
                    // runs inside the try block.
                    floatingSession.scope.track(snapshot)
                    // The timestamp is Instant.now() in its ISO-8601 UTC text form.
                    val event = FileEventRequest(
                        helper as String,
                        context as String,
                        Instant.now().toString(),
                    )
                    floatingSession.api.reportFileEvent(token, event, snapshot)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (_: Exception) {
                    // Fehler beim Melden von Dateiereignissen werden ignoriert.
                }
                Unit
            }

            2 -> {
                val session = items as ClipSyncHost
                val files = session.cacheManager
                val fileRecordId = helper as String
                // If the cause is not a ClipMismatchException and the same owner is still
                // current, the item is kept as a NotAttempted failure. Otherwise its data is
                // discarded.
                if (primary !is ClipMismatchException && token == files.currentOwner()) {
                    session.recordFailure(fileRecordId, context as File, token, false, RetryState.NotAttempted)
                    return Unit
                }
                // If the outbox row still exists, it is removed through removeOutbox; otherwise
                // only the local file is removed.
                val outboxItem = session.outboxDao.getById(fileRecordId)
                if (outboxItem != null) {
                    files.removeOutbox(outboxItem)
                } else {
                    files.removeFile(context as File)
                }
                // The device list is cleared only on the discard path, not when the item is kept
                // as a failure.
                session.devices.value = emptyList()
                Unit
            }

            3 -> {
                val upload = helper as ManualTransferE2eRepository
                val view = context as AccountInfo
                // Runs only for a contact marked Changed that has both a previous and a current
                // key hash.
                ManualTransferCrypto.ensure(
                    "manual_e2e_contact_security_review_required",
                    view.trustState == LocalTrustState.Changed &&
                        view.previousKeyHash != null &&
                        view.keyHash != null,
                )
                val session = upload.openScope(false)
                // The open session must still belong to the account the review was shown for.
                ManualTransferCrypto.ensure("manual_e2e_session_changed", session.account == view.account)
                upload.updateSession(session, false)
                val reviewedKeySet = upload.registerContactKeySet(session, view.contactId)
                // The freshly registered key set must match what the user reviewed: the same
                // participant, the same hex hash and the same security code.
                ManualTransferCrypto.ensure(
                    "manual_e2e_key_changed",
                    reviewedKeySet.participantId == view.participantId &&
                        ManualTransferCrypto.hex(reviewedKeySet.hash()) == view.keyHash &&
                        reviewedKeySet.securityCode() == view.securityCode,
                )
                val identity = ClipboardIdentity(session.relay, session.participantId, reviewedKeySet.participantId)
                val result = upload.trust.updateTrust(identity)
                upload.verifySession(session)
                val trustView = result.view
                    ?: throw ApiError("manual_e2e_contact_security_review_required")
                // The trust service must confirm the same change the user saw: status Ready, a
                // Changed key, the same revision, the same previous hash, and a current key set
                // equal to the reviewed one.
                ManualTransferCrypto.ensure(
                    "manual_e2e_contact_security_review_required",
                    result.status == ContactTrustStatus.Ready &&
                        trustView.change == ContactKeyChange.Changed &&
                        trustView.revision == view.revision &&
                        ManualTransferCrypto.hex(trustView.previousKeySet.hash()) == view.previousKeyHash &&
                        trustView.currentKeySet?.hash()?.contentEquals(reviewedKeySet.hash()) == true,
                )
                // The reviewed key set is passed twice, and the revision comes from the trust
                // service.
                val trust = ContactTrust(
                    LocalTrustState.Changed,
                    identity,
                    upload.localKeySet(session),
                    reviewedKeySet,
                    reviewedKeySet,
                    trustView.revision,
                )
                upload.verifySession(session)
                val saved = upload.trustStore.save(trust, true)
                // The saved result must be a success that now reads Tofu and accepts the reviewed
                // key set; any other outcome fails with the review-required code.
                ManualTransferCrypto.ensure(
                    "manual_e2e_contact_security_review_required",
                    saved is TrustStoreSuccess<*> &&
                        (saved.value as ContactTrust).let {
                            it.state == LocalTrustState.Tofu &&
                                it.acceptedKeySet?.hash()?.contentEquals(reviewedKeySet.hash()) == true
                        },
                )
                upload.verifySession(session)
                Unit
            }

            4 -> {
                val upload = helper as ManualTransferE2eRepository
                val reviewedSession = context as Account
                val currentSession = upload.openScope(false)
                ManualTransferCrypto.ensure("manual_e2e_session_changed", currentSession.account == reviewedSession)
                upload.updateSession(currentSession, true)
                val reviewedKeySet = upload.registerContactKeySet(currentSession, token)
                // Trust is loaded by the participant id of the key set that was just registered,
                // not by the contact id.
                val trust = upload.loadTrust(currentSession, reviewedKeySet.participantId)
                ManualTransferCrypto.ensure(
                    "manual_e2e_key_changed",
                    trust.acceptedKeySet?.hash()?.contentEquals(reviewedKeySet.hash()) == true,
                )
                upload.verifySession(currentSession)
                // The branch uses the state's ordinal, so reordering LocalTrustState changes what
                // happens. Ordinal 0 approves the trust and requires a Tofu result, 1 does
                // nothing, 2 and 4 throw, 3 returns after one more session check, and any other
                // ordinal throws NoWhenBranchMatchedException.
                when (trust.state.ordinal) {
                    0 -> {
                        val saved = upload.trustStore.approve(trust)
                        ManualTransferCrypto.ensure(
                            "manual_e2e_contact_security_review_required",
                            saved is TrustStoreSuccess<*> &&
                                (saved.value as ContactTrust).state == LocalTrustState.Tofu,
                        )
                    }
                    1 -> Unit
                    2, 4 -> throw ApiError("manual_e2e_contact_security_review_required")
                    3 -> {
                        upload.verifySession(currentSession)
                        return Unit
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                upload.verifySession(currentSession)
                Unit
            }

            5 -> {
                val repository = helper as DeviceLinkRepository
                val request = context as DeviceLinkRequest
                // The whole withdrawal runs under the repository mutex, so it cannot interleave
                // with other holders of that lock.
                repository.mutex.withLock {
                    repository.activate(request.account)
                    val accountStore = repository.accountStore
                    // A missing device key aborts before any stored request is touched.
                    val keyPair = repository.deviceKeys.currentKey()
                        ?: throw IllegalStateException("The existing device key is unavailable.")
                    val keyId = keyPair.first as String
                    val userKey = Identifiers.normalize(accountStore.userId() ?: "")
                    val account = request.account
                    val requestId = request.requestId
                    val preferenceKey = DeviceLinkRepository.preferenceKey(userKey, keyId, account)
                    try {
                        try {
                            val preferences: SharedPreferences = repository.preferences().getOrThrow()
                            // Stored values longer than 8192 characters are treated as absent.
                            // Invalid JSON makes the parse throw into the inner catch.
                            val stored = preferences.getString(preferenceKey, null)?.takeIf { it.length <= 8192 }
                            val json: JsonObject? = stored?.let { JsonParser.parseString(it).asJsonObject }
                            val element: JsonElement? = json?.get("request")
                            // Only drop the stored entry when it belongs to this request.
                            if (element?.asString == requestId) {
                                accountStore.edit(account, PreferenceAction(22, preferences, preferenceKey))
                                repository.pendingRequests.remove(preferenceKey)
                            }
                        } catch (t: Throwable) {
                            repository.accountStore.recordWithdrawal(keyId, request.requestId, request.account)
                            throw t
                        }
                        accountStore.recordWithdrawal(keyId, requestId, account)
                    } catch (t: Throwable) {
                        RequestRunner.awaitResult(request.requestId, DeviceLinkPoll(repository, request, null, 0), c_2(29))
                        throw t
                    }
                    // The awaited result, cast to DeviceLinkStatus, is both the value of withLock
                    // and the variant's result.
                    RequestRunner.awaitResult(requestId, DeviceLinkPoll(repository, request, null, 0), c_2(29)) as DeviceLinkStatus
                }
            }

            6 -> {
                val sync = context as ContactGrantSync
                // Each early return below leaves the mutex and ends the variant with Unit.
                sync.mutex.withLock {
                    val account = sync.accounts.currentAccount() ?: return Unit
                    val current = sync.state.value
                    // A state that already belongs to the current account means the grant was
                    // applied, so nothing is redone.
                    if (current?.account == account) return Unit
                    // A failure to read the device key, or a null key, skips the grant silently.
                    runCatching { sync.deviceKeys.get().currentKey() }.getOrNull() ?: return Unit
                    val grantContext = sync.grantContext(account)
                    val grant = sync.prepareGrant(grantContext, GrantFilter(1)) as PreparedContactDeviceGrant?
                        ?: return Unit
                    // A null key set from the fetch throws IllegalStateException after the grant
                    // was prepared.
                    val response = checkNotNull(sync.fetchKeySet(grantContext))
                    sync.applyGrant(grantContext, grant, response)
                }
                Unit
            }

            else -> {
                val uploader = helper as ShareLinkUploader
                val lifecycle = items as List<ShareLinkUploadIntent>
                val operationIds = lifecycle.map { it.operationId }
                // Operation ids are run at most 32 at a time. Each task gets the caller's scope,
                // the account and the link id from token.
                ParallelWork.forEachLimited(
                    operationIds,
                    32,
                    ShareLinkUploadTask(scope, uploader, context as Account, token, null),
                    ShareLinkCallback(uploader, 0),
                )
            }
        }
    }
}

/*
 * ManualTransferE2eRepository's member whose body is this class's first variant. Nothing calls it:
 * the relay's own-batch admission lookup that would hand it a binding is not in PritaBexApi.
 */
suspend fun ManualTransferE2eRepository.admitOwnBatch(binding: ManualOwnBatchAdmittedBinding, batch: ManualBatch, items: List<OutboxItem>): Any? =
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { admitOwnBatchOnIo(batch, items, binding) }

/** Checks the relay's admission of an own batch against the prepared items. */
private suspend fun ManualTransferE2eRepository.admitOwnBatchOnIo(batch: ManualBatch, items: List<OutboxItem>, binding: ManualOwnBatchAdmittedBinding): Any? =
    kotlinx.coroutines.coroutineScope { ManualTransferSuspendAction(batch, items, this@admitOwnBatchOnIo, binding).invoke(this) }
