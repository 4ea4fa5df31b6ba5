package com.pritabex.app.data.repository

import app.auth.Account
import app.data.support.ClipboardSupport
import app.transfer.ContactKeyCallback
import app.trust.ContactTrustRepository
import app.trust.ContactTrustScope
import app.trust.LoadState
import app.trust.TrustState
import app.trust.ClipboardStatus
import app.trust.ManualTransferCrypto
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import com.pritabex.app.data.model.ManualOwnBatchAdmittedBinding
import app.auth.AuthSessionSnapshot
import e2e.ClipboardIdentity
import e2e.ContactKeyChange
import e2e.ContactTrustStatus
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import mapping.toPublicKeySet

// The members that ManualTransferSuspendAction's cases call, joined to the built ones.

// ---- case 0: an own batch's admission check ----

/** The relay the scope was opened on: the owner of the batch's binding. */
val AccountDeviceScope.ownerId: String get() = relay

/** The account the scope was opened for. */
val AccountDeviceScope.account: Account get() = session

/** The order of a batch's rows; kind 1 orders them by their batch index ("queued_<batch>_<index>"). */
class RepositoryComparator(private val kind: Int) : Comparator<OutboxItem> {
    override fun compare(a: OutboxItem, b: OutboxItem): Int = when (kind) {
        1 -> compareValues(batchIndex(a), batchIndex(b)).takeIf { it != 0 } ?: a.fileRecordId.compareTo(b.fileRecordId)
        else -> error("unknown order $kind")
    }

    private fun batchIndex(item: OutboxItem): Int? = item.fileRecordId.substringAfterLast('_').toIntOrNull()
}

/**
 * The admission token of [batch]: the one device its rows go to, when [records] are exactly the
 * batch's rows "queued_<clientBatchId>_<index>" for each index in 0 until batchSize, all to that
 * device; else null.
 */
fun ClipboardSupport.prepareToken(batch: ManualBatch, records: List<OutboxItem>): String? {
    if (records.size != batch.batchSize || batch.batchSize <= 0) return null
    val indices = records.map { record ->
        val prefix = "queued_${batch.clientBatchId}_"
        if (!record.fileRecordId.startsWith(prefix)) return null
        record.fileRecordId.removePrefix(prefix).toIntOrNull() ?: return null
    }
    if (indices.sorted() != (0 until batch.batchSize).toList()) return null
    return records.map { it.targetDeviceId }.distinct().singleOrNull()?.takeIf(String::isNotBlank)
}

/**
 * Whether the relay's admission [binding] is the one for this batch as prepared here: same relay,
 * batch and receiving device ([token]), sent from this participant's key set ([publicKeySet]),
 * admitted and not expired at [now] (epoch seconds), and listing exactly the [admissions] in index
 * order by their digests.
 */
fun ClipboardSupport.isBatchValid(
    binding: ManualOwnBatchAdmittedBinding,
    batch: ManualBatch,
    token: String,
    relay: String,
    deviceId: String,
    participantId: String,
    publicKeySet: ContactClipboardPublicKeySet,
    admissions: List<ManualTransferAdmission>,
    now: Long,
): Boolean {
    val expiresAt = runCatching { Instant.parse(binding.expiresAtUtc).epochSecond }.getOrNull() ?: return false
    return binding.relay == relay &&
        binding.clientBatchId == batch.clientBatchId &&
        binding.receiverDeviceId == token &&
        token != deviceId &&
        binding.status == "admitted" &&
        expiresAt > now &&
        binding.sender.participantId == participantId &&
        binding.sender.keySetHash.equals(ManualTransferCrypto.hex(publicKeySet.hash()), ignoreCase = true) &&
        binding.items.size == admissions.size &&
        binding.items.sortedBy { it.index }.withIndex().all { (i, item) ->
            item.index == i && item.admissionDigest.equals(admissions[i].digest(), ignoreCase = true)
        }
}

// ---- cases 1 and 2: a file's event report and a failed upload's end ----

/** The files host's relay API ([FileRepository] is the built host). */
val ClipSyncHost.api: PritaBexApi get() = (this as FileRepository).api

/** The session check the files host runs before it reports for a session. */
val ClipSyncHost.scope: SessionTrack get() = SessionTrack(this)

class SessionTrack(private val host: ClipSyncHost) {
    /** Fails unless [snapshot] is still the signed-in session. */
    fun track(snapshot: AuthSessionSnapshot) = host.session.requireCurrentAuthSession(snapshot)
}

/** How a failed upload may be tried again. */
enum class RetryState { NotAttempted, Scheduled, Exhausted }

/** The account id of the signed-in owner of the local state, if any. */
fun CacheManager.currentOwner(): String? = session.currentIdentity()?.id

/** Deletes the local copy of [item] and its outbox row. */
suspend fun CacheManager.removeOutbox(item: OutboxItem) {
    item.localPath?.let { File(it).delete() }
    outboxDao.delete(item.fileRecordId)
}

/** Deletes a local copy that has no outbox row. */
fun CacheManager.removeFile(file: File): Boolean = file.delete()

/**
 * Keeps the outbox row [fileRecordId] of [ownerId] as failed with its local copy [file], so it can
 * be retried by hand; a [RetryState.NotAttempted] failure carries no error message (nothing was
 * refused). [notify] is not used for rows kept this way.
 */
suspend fun ClipSyncHost.recordFailure(fileRecordId: String, file: File, ownerId: String, notify: Boolean, retry: RetryState) {
    if (session.currentIdentity()?.id != ownerId) return
    val item = outboxDao.getById(fileRecordId) ?: return
    val message = if (retry == RetryState.NotAttempted) null else item.errorMessage
    outboxDao.upsert(item.copy(status = "failed", localPath = file.path, errorMessage = message))
}

// ---- cases 3 and 4: a contact's key review ----

/** A contact's key state as the user reviewed it, under [account]. */
data class AccountInfo(
    val account: Account,
    val contactId: String,
    val participantId: String,
    val trustState: LocalTrustState,
    val keyHash: String?,
    val previousKeyHash: String?,
    val securityCode: String,
    val revision: Long,
)

/** A contact's trust as this device holds it: state, scope, own key set, accepted and pending key sets, revision. */
typealias ContactTrust = ContactClipboardSecuritySnapshot

val ContactTrust.state: LocalTrustState get() = trustState
val ContactTrust.acceptedKeySet: ContactClipboardPublicKeySet? get() = remoteKeySet

/** Brings the scope's E2E state up to date (a fresh fetch when [refresh]). */
suspend fun ManualTransferE2eRepository.updateSession(scope: AccountDeviceScope, refresh: Boolean) {
    loadState(scope, refresh)
}

/** The contact [participantId]'s current key set as the relay holds it, checked to be theirs on this relay. */
suspend fun ManualTransferE2eRepository.registerContactKeySet(scope: AccountDeviceScope, participantId: String): ContactClipboardPublicKeySet {
    val keySet = requireBody(api.getContactClipboardContactKeySet(participantId), scope).toPublicKeySet()
    ManualTransferCrypto.ensure("manual_e2e_wrong_recipient", keySet.relayDomain == scope.relay && keySet.participantId == participantId)
    return keySet
}

/** The trust this device holds for [participantId]; a contact not seen yet is FirstUse with the relay's key set. */
suspend fun ManualTransferE2eRepository.loadTrust(scope: AccountDeviceScope, participantId: String): ContactTrust {
    val trustScope = ContactTrustScope(scope.relay, scope.participantId, participantId)
    val result = trust.loadTrust(trustScope)
    val local = localKeySet(scope)
    val record = result.record
    return when {
        result.status == LoadState.Missing ->
            ContactTrust(LocalTrustState.FirstUse, trustScope, local, registerContactKeySet(scope, participantId), null, 0L)
        result.status == LoadState.Ready && record != null -> record.toContactTrust(local)
        else -> ContactTrust(LocalTrustState.Unavailable, trustScope, local, null, null, 0L)
    }
}

private fun app.trust.ContactTrustRecord.toContactTrust(local: com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet?): ContactTrust =
    ContactClipboardKeyRepository.buildKeySetState(scope, local, currentKeySet, candidateKeySet, revision, status, level)

/** A stored contact's trust record as reviewed: the accepted (previous) key set and the pending (current) one. */
data class ContactTrustView(
    val change: ContactKeyChange,
    val revision: Long,
    val previousKeySet: ContactClipboardPublicKeySet,
    val currentKeySet: ContactClipboardPublicKeySet?,
)

data class ContactTrustLoad(val status: ContactTrustStatus, val view: ContactTrustView?)

/** Reads [identity]'s trust record for review. */
suspend fun ContactTrustRepository.updateTrust(identity: ClipboardIdentity): ContactTrustLoad {
    val result = loadTrust(identity)
    val record = result.record
    val status = when (result.status) {
        LoadState.Ready -> ContactTrustStatus.Ready
        LoadState.Missing -> ContactTrustStatus.Missing
        LoadState.Unavailable -> ContactTrustStatus.Unavailable
    }
    val view = record?.let {
        ContactTrustView(
            if (it.status == ClipboardStatus.Changed) ContactKeyChange.Changed else ContactKeyChange.Unchanged,
            it.revision,
            it.currentKeySet,
            it.candidateKeySet,
        )
    }
    return ContactTrustLoad(status, view)
}

/** A trust store write that succeeded, with the trust it left. */
data class TrustStoreSuccess<T>(val value: T)

/** A trust store write that did not apply, with the store's answer. */
data class TrustStoreFailure(val state: TrustState)

/** Writes reviewed contact trust through [ContactTrustRepository]. */
class ContactTrustStore(private val trust: ContactTrustRepository) {
    /**
     * Stores [reviewed]: a Changed trust whose pending key set the user accepted ([accept]) makes
     * that key set the current one at TOFU level.
     */
    suspend fun save(reviewed: ContactTrust, accept: Boolean): Any {
        val candidate = reviewed.candidateKeySet ?: return TrustStoreFailure(TrustState.Missing)
        val check = trust.updateTrust(reviewed.scope, reviewed.trustRevision, ContactKeyCallback(candidate, reviewed.trustRevision, accept))
        val record = check.record
        return if (record != null && (check.state == TrustState.Updated || check.state == TrustState.Unchanged)) {
            TrustStoreSuccess(record.toContactTrust(reviewed.localKeySet))
        } else {
            TrustStoreFailure(check.state)
        }
    }

    /** Pins a contact seen for the first time at its current key set. */
    suspend fun approve(firstUse: ContactTrust): Any {
        val keySet = firstUse.remoteKeySet ?: return TrustStoreFailure(TrustState.Missing)
        val check = trust.registerTrust(firstUse.scope, keySet)
        val record = check.record
        return if (record != null && check.state == TrustState.Created) {
            TrustStoreSuccess(record.toContactTrust(firstUse.localKeySet))
        } else {
            TrustStoreFailure(check.state)
        }
    }
}

val ManualTransferE2eRepository.trustStore: ContactTrustStore get() = ContactTrustStore(trust)

// ---- case 7: finding a link's pending upload ----

/** The share link side that uploads a link's file ([ShareLinkRepository] is the built one). */
typealias ShareLinkUploader = ShareLinkRepository

/** Checks one upload intent's operation id against the link [token], in [account]'s session. */
class ShareLinkUploadTask(
    private val scope: CoroutineScope,
    private val uploader: ShareLinkUploader,
    private val account: Account,
    private val token: String,
    private val found: String?,
) : suspend (String) -> String? {
    override suspend fun invoke(operationId: String): String? {
        uploader.validateSession(account)
        return operationId.takeIf { it == token } ?: found
    }
}

/** Collects the upload search's results; kind 0 gives the first match, or null. */
class ShareLinkCallback(private val uploader: ShareLinkUploader, private val kind: Int) : (List<String?>) -> String? {
    override fun invoke(results: List<String?>): String? = when (kind) {
        0 -> results.firstOrNull { it != null }
        else -> error("unknown share link callback $kind")
    }
}
