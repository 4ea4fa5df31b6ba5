/*
 * Keeps the signed-in account's device list and pending join requests in state flows, creates
 * device-link invites, resolves join requests, and toggles or revokes devices. The invite path can
 * fall back to an account-scope invite that carries a wrapped folder key. Most network steps are
 * bracketed by tokenStore checks against the session or identity that started them, so work begun
 * under one sign-in is re-checked before its results are written. The store's listener also
 * empties the flows. refreshDevices rewrites the cached table, reports peers whose online state
 * flipped, publishes the cache and then chains into refreshPendingJoinRequests. Grant approvals go
 * to ContactGrantRepository, fetched lazily through a Provider, while DeviceKeyApproval and
 * approvalUnderReview hold the approval in progress between calls.
 */
package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.trust.TaskAction
import app.auth.WrappedInviteEnvelope
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.db.CachedDeviceDao
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import com.pritabex.app.data.model.CreateAccountScopeInviteResponse
import com.pritabex.app.data.model.DeviceClipboardRequest
import com.pritabex.app.data.model.DeviceLinkResponse
import com.pritabex.app.data.model.DeviceRevokeRequest
import com.pritabex.app.data.model.PendingJoinRequest
import app.trust.ApprovalCrypto
import app.transfer.TransferNotifier

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

import java.io.IOException
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Provider

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

class DeviceRepository(
    private val api: PritaBexApi,
    private val cachedDeviceDao: CachedDeviceDao,
    private val outboxDao: OutboxDao,
    private val notificationCenter: TransferNotifier,
    @JvmField val tokenStore: EncryptedSessionStore,
    private val issuerBoundApiFactory: IssuerBoundApiFactory,
    private val grantApprovals: Provider<ContactGrantRepository>,
    private val clipboardCryptoManager: Provider<ClipboardCryptoRepository>,
) {

    var activeSession: AuthSessionSnapshot? = null

    /** The cached device table a refresh replaces (ContactSyncLambda case 4). */
    internal val deviceDao: CachedDeviceDao get() = cachedDeviceDao
    /**
     * Mutable backing flow that outside classes reach directly through the JvmField; devices below
     * is the read-only view of the same flow.
     */
    @JvmField internal val devicesState = MutableStateFlow<List<CachedDevice>>(emptyList())
    val devices: StateFlow<List<CachedDevice>> = devicesState
    @JvmField internal val pendingJoinRequestsState = MutableStateFlow<List<PendingJoinRequest>>(emptyList())
    val pendingJoinRequests: StateFlow<List<PendingJoinRequest>> = pendingJoinRequestsState
    val accountScopeEpochSourceState = tokenStore.epochState
    @JvmField internal val selectedDeviceIdsState = MutableStateFlow<Set<String>>(emptySet())
    val selectedDeviceIds: StateFlow<Set<String>> = selectedDeviceIdsState

    init {
        // Whenever the store notifies, only the in-memory device and join-request lists are
        // emptied; the cached table in the DAO and the selected device ids are left untouched.
        tokenStore.addListener {
            devicesState.value = emptyList()
            pendingJoinRequestsState.value = emptyList()
        }
    }

    suspend fun refreshCurrentDevices() {
        // The forwarding set is read back from where selectDevices stores it.
        TaskAction(13, coroutineContext, this).invoke()
        // The session is read only after the TaskAction has run; refreshDevices returns silently
        // if that session has no access token or device id.
        refreshDevices(tokenStore.currentAuthSession())
    }

    /**
     * Cancellation is checked before the session, so a cancelled job surfaces as
     * CancellationException rather than as a session error.
     */
    fun ensureSessionActive(context: CoroutineContext, session: AuthSessionSnapshot) {
        context.ensureActive()
        tokenStore.requireCurrentAuthSession(session)
    }

    /**
     * The Provider is resolved on the caller's dispatcher; only applyApproval itself is moved to
     * the IO dispatcher.
     */
    suspend fun applyGrantApproval(approval: GrantApproval) {
        val repository = grantApprovals.get()
        withContext(Dispatchers.IO) {
            repository.applyApproval(approval)
        }
    }

    /**
     * Falls back to an account-scope invite when the issuer refuses a plain device link.
     */
    suspend fun createAccountScopeLink(
        api: PritaBexApi,
        session: AuthSessionSnapshot,
        deviceName: String?,
        folderKeyBase64: String?,
    ): Result<DeviceLinkResponse> {
        // A null or blank folder or device id returns a failure before any network call is made.
        val folderId = session.folderId?.takeIf { !it.isBlank() }
            ?: return Result.failure(Exception("No folder is available to link this device"))
        val deviceId = session.deviceId?.takeIf { !it.isBlank() }
            ?: return Result.failure(Exception("No signed-in device is available to create a link"))
        val name = deviceName?.takeIf { !it.isBlank() } ?: "Android"
        // A failed folder listing, whether an exception or a non-2xx reply, yields an empty list
        // rather than an error, so the session's own folder becomes the target.
        val folderIds = try {
            val response = api.getFolders()
            val folders = if (response.isSuccessful) response.body() else null
            folders.orEmpty().map { it.folderId }.filter { !it.isBlank() }
        } catch (e: Exception) {
            emptyList()
        }
        tokenStore.requireAuthSession(session)
        // Example: with session folder f2 and a server list of [f1, f2], the target is f2; with
        // [f1], the target is f1 and no key is wrapped; with an empty list, it falls back to f2.
        val targetFolderId = folderIds.firstOrNull { it == folderId } ?: folderIds.firstOrNull() ?: folderId
        // The folder key is only shared for the session's own folder.
        val envelope = if (targetFolderId == folderId && folderKeyBase64 != null) {
            // The key must decode and be exactly 32 bytes; invalid base64 or any other length
            // leaves the envelope null, so the invite carries no key and the link gets no k
            // parameter.
            runCatching { Base64.getDecoder().decode(folderKeyBase64) }.getOrNull()
                ?.takeIf { it.size == 32 }
                ?.let { wrapFolderKey(it, targetFolderId) }
        } else {
            null
        }
        val request = CreateAccountScopeInviteRequest(
            targetFolderId,
            deviceId,
            name,
            e2eFolderKeyCiphertext = envelope?.ciphertextBase64,
            e2eFolderKeyNonce = envelope?.nonceBase64,
        )
        val response = api.createAccountScopeInvite(request)
        // Re-checked after the network call so that a response fetched under a replaced session is
        // not returned.
        tokenStore.requireAuthSession(session)
        val body = response.body()
        // A 2xx reply with a null body counts as a failure; the HTTP code goes into the message.
        return if (response.isSuccessful && body != null) {
            Result.success(body.toDeviceLinkResponse(envelope?.wrapSecret))
        } else {
            Result.failure(Exception("Account device-link request failed: ${response.code()}"))
        }
    }

    /**
     * Wraps the folder key with a key derived from a fresh invite secret; the secret travels in the join URL.
     */
    private fun wrapFolderKey(folderKey: ByteArray, folderId: String): WrappedInviteEnvelope {
        // Callers already filter to 32 bytes; this guards the precondition for direct use.
        require(folderKey.size == 32)
        val secretBytes = ByteArray(32)
        SecureRandom().nextBytes(secretBytes)
        // The secret becomes a 64-character lowercase hex string. The UTF-8 bytes of that string,
        // not the raw random bytes, feed the key derivation, and the same string goes into the
        // link.
        val inviteSecret = secretBytes.joinToString("") { "%02x".format(it) }
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)
        // The AES key is derived from the hex secret, the folder id and a fixed version label, so
        // the key is specific to both this invite and this folder.
        val key = ApprovalCrypto.hkdf(
            inviteSecret.toByteArray(Charsets.UTF_8),
            folderId.toByteArray(Charsets.UTF_8),
            "acme-folder-e2e-v1".toByteArray(Charsets.UTF_8),
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A fresh 12-byte random nonce and a 128-bit tag are used, so the 32-byte folder key
        // encrypts to 48 bytes of ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // The folder id is bound in as associated data; decrypting with any other folder id fails
        // the tag check.
        cipher.updateAAD(folderId.toByteArray(Charsets.UTF_8))
        val wrapped = cipher.doFinal(folderKey)
        // The ciphertext and nonce go into the invite request, while the secret is kept apart for
        // the join URL (see toDeviceLinkResponse).
        return WrappedInviteEnvelope(
            Base64.getEncoder().encodeToString(wrapped),
            Base64.getEncoder().encodeToString(nonce),
            inviteSecret,
        )
    }

    private fun CreateAccountScopeInviteResponse.toDeviceLinkResponse(inviteSecret: String?): DeviceLinkResponse {
        // The secret is URL-encoded and appended as the k parameter. Example: a joinUrl ending
        // "?i=1" becomes "?i=1&k=" followed by the 64 hex characters.
        val linkUrl = if (!inviteSecret.isNullOrBlank()) {
            "$joinUrl&k=${URLEncoder.encode(inviteSecret, "UTF-8")}"
        } else {
            joinUrl
        }
        return DeviceLinkResponse(inviteId, "", "", linkUrl, expiresAtUtc, true)
    }

    /**
     * Asks the issuer for a plain device link first, and only a 409 reply switches to
     * createAccountScopeLink on the same issuer-bound API.
     */
    suspend fun createDeviceLink(): Result<DeviceLinkResponse> {
        val store = tokenStore
        return try {
            val session = store.currentAuthSession()
            // A session with no server URL fails with IOException("auth_relay_required"), which
            // the catch below turns into Result.failure.
            val issuer = session.serverUrl ?: throw IOException("auth_relay_required")
            val boundApi = issuerBoundApiFactory.create(issuer, session, true)
            // The device name and base64 folder key are both nullable; they are read under the
            // session guard before the network call.
            val (deviceName, folderKeyBase64) = store.runIfAuthSession(session, MultiStepLoadTask(this, 1) as () -> Pair<String?, String?>)
            val response = boundApi.createDeviceLink()
            tokenStore.requireAuthSession(session)
            val link = if (response.isSuccessful && response.body() != null) {
                response.body()!!
            } else if (response.code() != 409) {
                throw Exception("Device-link request failed: ${response.code()}")
            } else {
                createAccountScopeLink(boundApi, session, deviceName, folderKeyBase64).getOrThrow()
            }
            // The link passes one last session check before it is returned; anything thrown
            // anywhere above becomes Result.failure.
            store.runIfAuthSession(session) { Result.success(link) }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun resolveJoinRequest(
        request: PendingJoinRequest,
        approve: Boolean,
        owner: Account,
        grantLabel: String?,
    ): DeviceJoinOutcome {
        try {
            tokenStore.requireIdentity(owner)
            // The grant path runs first, and only when approving, when a label is given and when
            // approveJoinRequest returns true. It removes the request locally and skips the server
            // approve call altogether.
            if (approve && grantLabel != null && grantApprovals.get().approveJoinRequest(owner, request, grantLabel)) {
                tokenStore.runIfIdentity(owner) {
                    pendingJoinRequestsState.value =
                        pendingJoinRequestsState.value.filterNot { it.joinRequestId == request.joinRequestId }
                }
                // Records which request's pairing code is now under review; isPending compares
                // against it.
                approvalUnderReview.value = request.joinRequestId
                return DeviceJoinOutcome.GrantApproved
            }
            val response = if (approve) {
                api.approveDeviceJoinRequest(request.joinRequestId, owner)
            } else {
                api.denyDeviceJoinRequest(request.joinRequestId, owner)
            }
            // The error body is closed before the identity check, so the response is released even
            // if that check throws.
            if (!response.isSuccessful) {
                response.errorBody()?.close()
            }
            tokenStore.requireIdentity(owner)
            if (!response.isSuccessful) {
                val code = response.code()
                // A 404 or 409 is treated as already resolved elsewhere, and the entry is still
                // removed. Example: 409 gives AlreadyResolved, while 500 gives Failed(null) and
                // leaves the entry in the list.
                if (code != 404 && code != 409) {
                    return DeviceJoinOutcome.Failed(null)
                }
            }
            tokenStore.runIfIdentity(owner) {
                pendingJoinRequestsState.value =
                    pendingJoinRequestsState.value.filterNot { it.joinRequestId == request.joinRequestId }
            }
            return if (response.isSuccessful) DeviceJoinOutcome.Completed else DeviceJoinOutcome.AlreadyResolved
        } catch (error: CancellationException) {
            throw error
        } catch (error: KeyApprovalException) {
            return DeviceJoinOutcome.Failed(error.message)
        } catch (error: Exception) {
            return DeviceJoinOutcome.Failed(null)
        }
    }

    fun isCurrentOwner(owner: Account): Boolean = tokenStore.currentIdentity() == owner

    fun currentOwner(): Account? = tokenStore.currentIdentity()

    /** Stored as clipboard_recipient_device_ids (where the paste-to activity reads it); blank ids are dropped. */
    fun selectDevices(ids: Set<String>) {
        TaskAction(10, ids, this).invoke()
    }

    /**
     * Returns false only for an IOException; other exceptions propagate, and the value returned by
     * action is discarded.
     */
    fun tryUpdateLink(link: DeviceLinkResult, action: (DeviceLinkResult) -> DeviceLinkResult?): Boolean =
        try {
            tokenStore.runIfAuthSession(link.session) { action(link) }
            true
        } catch (e: IOException) {
            false
        }

    suspend fun refreshDevices(session: AuthSessionSnapshot) {
        val accessToken = session.accessToken
        // A missing access token or device id returns without touching the flows or the DAO.
        if (accessToken == null || accessToken.isBlank()) return
        val currentDeviceId = session.deviceId
        if (currentDeviceId == null || currentDeviceId.isBlank()) return
        val context = coroutineContext
        ensureSessionActive(context, session)
        tokenStore.runIfCurrentAuthSession(session) { context.ensureActive() }
        try {
            val response = api.getMyDevices(session = session)
            if (!response.isSuccessful) {
                response.errorBody()?.close()
            }
            ensureSessionActive(context, session)
            if (response.isSuccessful) {
                // isCurrentDevice is set by matching the session's device id, and clipboard E2E
                // counts as ready only when the server reports it as both supported and ready.
                val cachedDevices = response.body()?.devices.orEmpty().map { info ->
                    CachedDevice(
                        info.deviceId,
                        info.deviceName,
                        info.platform,
                        info.lastSeenAtUtc,
                        info.isRevoked,
                        info.deviceId == session.deviceId,
                        info.isOnline,
                        info.clipboardEnabled,
                        info.e2eSupported,
                        info.clipboardE2eSupported && info.clipboardE2eReady,
                    )
                }
                // The previous rows are snapshotted and the table replaced in one IO block, with a
                // session check between them so a stale session does not overwrite the cache.
                val previousDevices = withContext(Dispatchers.IO) {
                    val previous = cachedDeviceDao.getAll().associateBy { it.deviceId }
                    ensureSessionActive(context, session)
                    cachedDeviceDao.replaceAll(cachedDevices)
                    previous
                }
                ensureSessionActive(context, session)
                // Only peers whose online state changed since the cached snapshot are reported.
                for (device in cachedDevices) {
                    // The current device and revoked devices never produce online-change
                    // notifications.
                    if (device.isCurrentDevice || device.isRevoked) continue
                    val previous = previousDevices[device.deviceId]
                    // Example: a peer cached offline that is now online is reported; a peer with
                    // no earlier row, or with the same state as before, is skipped.
                    if (previous == null || previous.isOnline == device.isOnline) continue
                    ensureSessionActive(context, session)
                    // Waiting transfers are looked up only when the peer came online; a peer going
                    // offline is reported with false and an empty list.
                    val hasWaitingTransfers =
                        device.isOnline && outboxDao.countWaitingForDevice(device.deviceId) > 0
                    ensureSessionActive(context, session)
                    val waitingTransferIds = if (hasWaitingTransfers) {
                        outboxDao.getWaitingTransferIds(device.deviceId)
                    } else {
                        emptyList()
                    }
                    ensureSessionActive(context, session)
                    tokenStore.runIfCurrentAuthSession(session) {
                        context.ensureActive()
                        notificationCenter.onDeviceOnlineChanged(device, hasWaitingTransfers, waitingTransferIds)
                    }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Failures still fall through to the cached-device reload below.
        }
        // Publishes whatever the DAO now holds: the new rows after a successful fetch, or the
        // earlier cache after a failure.
        withContext(Dispatchers.IO) {
            val cached = cachedDeviceDao.getAll()
            ensureSessionActive(context, session)
            devicesState.value = cached
        }
        ensureSessionActive(context, session)
        // Pending join requests are refreshed on every path that reaches this point, including
        // after a failed device fetch.
        refreshPendingJoinRequests(session)
    }

    suspend fun refreshPendingJoinRequests(session: AuthSessionSnapshot) {
        val context = coroutineContext
        try {
            context.ensureActive()
            // A null owner from the guarded load ends the refresh and leaves the current list
            // unchanged.
            val owner = tokenStore.runIfCurrentAuthSession(session, MultiStepLoadTask(this, 0) as () -> Account?) ?: return
            val response = api.getPendingDeviceJoinRequests(owner, session)
            if (!response.isSuccessful) {
                response.errorBody()?.close()
            }
            context.ensureActive()
            if (response.isSuccessful) {
                tokenStore.runIfCurrentAuthSession(session) {
                    context.ensureActive()
                    // The device's own join requests are removed before publishing.
                    pendingJoinRequestsState.value = withoutOwnRequests(response.body().orEmpty(), session)
                }
            } else {
                // On a non-2xx reply the list is kept as it was; only the session is re-checked.
                tokenStore.requireCurrentAuthSession(session)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // This check runs outside the try, so if it fails its exception leaves the function.
            tokenStore.requireCurrentAuthSession(session)
        }
    }

    /**
     * With no device id on the session, every request is kept. Otherwise the requests this device
     * itself made are dropped (ContactSyncLambda case 3).
     */
    internal fun withoutOwnRequests(requests: List<PendingJoinRequest>, session: AuthSessionSnapshot): List<PendingJoinRequest> {
        // Example: with session device d1 and requests from joining devices d1 and d2, only the d2
        // request is kept.
        val requesterDeviceId = session.deviceId
        return if (requesterDeviceId.isNullOrBlank()) {
            requests
        } else {
            requests.filter { request ->
                request.joiningDeviceId != requesterDeviceId
            }
        }
    }

    /** The key approval left prepared on this device, as [prepareApprovalKeys] last found it. */
    val keyApproval = DeviceKeyApproval()

    /** Finds the device-key grant prepared earlier and left unconfirmed (none: nothing to resume). */
    suspend fun prepareApprovalKeys() {
        // When no grant is kept, hold(null) clears any earlier grant and resets requestId to null.
        keyApproval.hold(grantApprovals.get().keptGrant())
    }

    /**
     * Sends the grant [prepareApprovalKeys] found, or drops it once the directory moved on; a failed
     * send throws and the grant stays kept.
     */
    suspend fun submitKeyApproval() {
        val kept = keyApproval.kept ?: return
        grantApprovals.get().sendKeptGrant(kept)
        // The grant is cleared only after sendKeptGrant returns, so a throwing send leaves it for
        // another attempt.
        keyApproval.hold(null)
    }

    suspend fun syncGrantApprovals() {
        val repository = grantApprovals.get()
        withContext(Dispatchers.IO) {
            repository.syncApprovals()
        }
    }

    /**
     * Returns true only for a 2xx reply; other failures return false, and cancellation is
     * rethrown.
     */
    suspend fun revokeDevice(deviceId: String): Boolean {
        return try {
            api.revokeDevice(deviceId, DeviceRevokeRequest("owner_revoked")).isSuccessful
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    suspend fun setClipboardEnabled(deviceId: String, enable: Boolean): Boolean {
        return try {
            // Enabling the clipboard on this device resolves its clipboard key state first. A
            // Provider failure is ignored, but an exception from resolveKeyState makes the call
            // return false.
            if (enable && deviceId == tokenStore.getDeviceId()) {
                runCatching { clipboardCryptoManager.get() }.getOrNull()?.resolveKeyState()
            }
            api.setDeviceClipboard(deviceId, DeviceClipboardRequest(enable)).isSuccessful
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            false
        }
    }

    /**
     * The device-list reply is fetched and discarded.
     */
    suspend fun pingMyDevices() {
        val store = tokenStore
        val session = store.currentAuthSession()
        try {
            store.requireCurrentAuthSession(session)
            api.getMyDevices(session = session)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The device list response is not needed here; failures are ignored.
        }
    }

    // TaskAction's cases 10 and 13 (BatchViewModel) reach the store and the selection by these names.
    val settings: EncryptedSessionStore get() = tokenStore
    /**
     * Exposes the mutable selection flow itself, not a copy, so writers through this name change
     * selectedDeviceIds.
     */
    val recipients: MutableStateFlow<Set<String>> get() = selectedDeviceIdsState

    /** The clipboard recipients under the name `app.async.SuspendAction` (kind 9) reads them by. */
    val deviceIds: StateFlow<Set<String>> get() = selectedDeviceIds

    /** Changes of the forwarding set run one at a time through it (`app.async.SuspendAction` kind 9). */
    val deviceIdStore = DeviceIdStore()

    /** The join request whose pairing code the user was last shown to compare after a key-grant approval. */
    internal val approvalUnderReview = MutableStateFlow<String?>(null)

    /** Whether [request] is still the approval whose code is under review (none replaced it). */
    fun isPending(request: String): Boolean = approvalUnderReview.value == request

    /** Saves that the user compared the pairing code of [gate]'s approval; throws when it could not be written. */
    suspend fun markReviewed(gate: HandoffStatus) {
        withContext(Dispatchers.IO) {
            // The set is read and extended inside one IO block; adding an id that is already
            // present leaves the set unchanged. Example: {r1} plus r1 stays {r1}.
            val reviewed = tokenStore.prefs.getStringSet("reviewed_device_approvals", emptySet()).orEmpty() + gate.request
            // commit writes synchronously and returns false on failure, which is reported as an
            // IOException.
            if (!tokenStore.prefs.edit().putStringSet("reviewed_device_approvals", reviewed).commit()) {
                throw IOException("The reviewed approval could not be saved")
            }
        }
    }
}

/** Runs the changes of the forwarding set (TaskAction kind 10) one at a time. */
class DeviceIdStore {
    private val lock = Any()

    fun update(change: TaskAction) {
        // Every update holds the same private lock for the whole change, so concurrent changes run
        // one after another.
        synchronized(lock) { change() }
    }
}

/**
 * A device-key approval left prepared: [kept] is the grant, and [requestId] numbers each different
 * grant held, so a late failure can tell whether it still concerns the approval shown.
 */
class DeviceKeyApproval {
    /**
     * Only ever incremented, so a requestId value is never reused within one instance.
     */
    private var counter = 0L
    val requestId = MutableStateFlow<Long?>(null)

    @Volatile
    var kept: ContactGrantRepository.KeptGrant? = null
        private set

    /**
     * Synchronized so that counter, requestId and kept change together; kept is volatile so
     * readers such as submitKeyApproval see the latest grant without the lock.
     */
    @Synchronized
    fun hold(grant: ContactGrantRepository.KeptGrant?) {
        // Example: hold(A) from empty sets requestId 1; holding A again keeps 1; hold(null) sets
        // null; then hold(B) sets 2.
        if (grant?.prepared?.grant?.joinRequestId != kept?.prepared?.grant?.joinRequestId) {
            requestId.value = grant?.let { ++counter }
        }
        kept = grant
    }
}
