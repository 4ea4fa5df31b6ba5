/*
 * Hands the account's contact encryption key set from an approving device to a joining one, and on
 * the joining device takes that hand-over in. Each entry point first builds a RelayScope with
 * prepareGrant, which binds the signed-in account, relay domain, device public key, a relay API
 * and a grant store for that scope. fetchAndApprove then loads the published key set, running
 * recovery when the relay asks for a rekey. Approving seals a grant into the scope's store and
 * putDeviceGrant sends it, with verifyPrepared run again around every relay call. Both sides hold
 * the shared mutex, and the store cache is emptied whenever the session store calls its listeners.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import protocol.ManualTransferProtocol
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.ContactClipboardDeviceGrantMutationResponse
import com.pritabex.app.data.model.ContactClipboardDeviceGrantPutRequest
import com.pritabex.app.data.model.ContactClipboardDeviceGrantWire
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import com.pritabex.app.data.model.MeQuotaResponse
import com.pritabex.app.data.model.MyDevicesResponse
import com.pritabex.app.data.model.PendingJoinRequest
import app.trust.ApprovalCrypto
import app.trust.TaskAction
import app.trust.ContactClipboardKeyStore
import app.trust.DeviceGrantStore
import app.data.dao.ContactGrantLambda
import app.trust.CustodyState
import app.trust.ContactKeyCustody
import app.trust.ContactKeyCustodyLoadResult
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import app.auth.PairingFingerprints
import java.security.MessageDigest
import dagger.hilt.android.qualifiers.ApplicationContext
import io.sentry.Sentry
import mapping.toPublicKeySet
import recovery.KeySetRecovery
import com.google.gson.Gson
import app.auth.Account
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.coroutineScope

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import retrofit2.Response

/**
 * The helper functions are extensions with this class as receiver, so they can only be called from
 * inside the class. Decoded private key material is zeroed in finally blocks once it has been
 * used.
 */
class ContactGrantRepository @Inject constructor(
    private val tokens: EncryptedSessionStore,
    private val devices: Provider<DeviceKeyStore>,
    private val custody: Provider<ContactClipboardKeyStore>,
    private val apiFactory: IssuerBoundApiFactory,
    @ApplicationContext context: Context,
) {
    /**
     * Reads an entry from the encrypted preferences and gives null when the key is absent.
     */
    private val readStorage = { key: String -> getEncryptedPrefs(context).getString(key, null) }
    /**
     * A null value removes the entry. commit() writes synchronously, and its Boolean result is
     * what each grant store's writer gets back.
     */
    private val commitStorage = { key: String, value: String? ->
        getEncryptedPrefs(context).edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }
    /**
     * Held for the whole of approveJoinRequest and takeApprovedGrant, so an approval and a take-in
     * on this instance never interleave. A kotlinx Mutex is not reentrant, so code inside them
     * must not call either of them again.
     */
    internal val mutex = Mutex()
    /**
     * Grant stores keyed by the hashed suffix built in prepareGrant. Repeated scopes for the same
     * relay, user, device and key therefore share one store object.
     */
    private val inFlight = ConcurrentHashMap<String, DeviceGrantStore>()
    /**
     * Starts as null. The same instance is exposed read-only as currentState and writable as
     * pendingGrant.
     */
    private val stateFlow = MutableStateFlow<Any?>(null)
    val currentState: StateFlow<Any?> = stateFlow

    /**
     * Any listener call from the session store drops every cached grant store, so the next
     * prepareGrant builds a fresh store that rereads from preferences.
     */
    init { tokens.addListener { inFlight.clear() } }

    // The first commit's grant tasks (CleanupTask, RecordWriteTask) reach these by name.
    @JvmField val pendingGrant: MutableStateFlow<Any?> = stateFlow
    /**
     * This is the same map object as inFlight, so an entry removed through either name is gone
     * from both.
     */
    @JvmField val grantCache: ConcurrentHashMap<String, DeviceGrantStore> = inFlight
    @JvmField val keyStore: Provider<ContactClipboardKeyStore> = custody
    // RelayParticipantInvoker runs RecordWriteTask under this store's identity check.
    val store: EncryptedSessionStore get() = tokens
    // ClipboardGrantTask's mode 1 hands a prepared grant's store change to updateScope (the owner-checked
    // withPrepared) and its pending-grant cleanup to the scheduler (the session store, run under the owner).
    fun updateScope(grant: RelayScope, function: (DeviceGrantStore) -> Any?): Any? = withPrepared(grant, function)
    @JvmField val scheduler: EncryptedSessionStore = tokens

    /** The signed-in account and its grant scope's relay API (`app.async.BackgroundTaskLambda` case 7 checks a device grant through them). */
    val account: Account get() = tokens.currentIdentity() ?: throw app.auth.ClipMismatchException()
    /**
     * Each read runs prepareGrant, so it repeats the identity and session checks and creates a new
     * API client every time.
     */
    val api: com.pritabex.app.data.api.PritaBexApi get() = prepareGrant(account).api

    /**
     * Holds the reasons reportOnce has already sent. A reason stays here for the life of this
     * instance, even if sending it failed.
     */
    private val reportedErrors = ConcurrentHashMap.newKeySet<String>()


    /**
     * Returns true only when the grant is sent and accepted. It returns false when the key set is
     * absent both on the relay and on this device, or when the prepared grant no longer matches
     * the directory.
     */
    suspend fun approveJoinRequest(account: Account, request: PendingJoinRequest, confirmation: String): Boolean =
        withContext(Dispatchers.IO) { mutex.withLock {
            // Throws unless the account is the signed-in identity and the current session's user,
            // device and epoch match it.
            val grant = prepareGrant(account)
            // The joining device must be listed unrevoked with the same end-to-end public key the
            // request carries, or check throws IllegalStateException.
            check(isDeviceApproved(grant, request))
            // Null means the relay reported no key set and this device holds none either, so there
            // is nothing to hand over.
            val keySet = awaitApproval(grant) ?: return@withContext false
            // The store is used only inside tokens.withAccount for this account.
            // The code the user compared must be the fingerprint of the joining device's key.
            check(confirmation == PairingFingerprints.fingerprint(checkNotNull(request.joiningE2ePublicKey)))
            // A grant prepared earlier for another request is finished first (sent, or dropped once the
            // directory moved on); if it cannot be, this throws and no other device is approved.
            withPrepared(grant) { it.readGrant() }?.takeUnless { it.matchesRequest(request.joinRequestId, request.joiningDeviceId, request.joiningE2ePublicKey) }
                ?.let { approveDeviceGrant(grant, it, keySet) }
            // Loaded for the published participant id. Its private parts are wiped in the finally
            // block below whichever way the block ends.
            val local = custody.get().loadPreviousKeySet(grant.relay, keySet.participantId)
            // Decodes this device's private key. A missing verified key pair throws here through
            // checkNotNull, before anything is sealed.
            val privateKey = Base64.getDecoder().decode(checkNotNull(devices.get().loadVerifiedKeyPair()).second)
            // The try/finally makes sure the key bytes are zeroed even when the local key check
            // throws KeyApprovalException or sealing fails.
            val prepared = try {
                // Only a ready local key set equal to the published one can be handed over.
                val localKeys = local.keySet?.takeIf {
                    // The hashes of the local and published public key sets are compared with
                    // MessageDigest.isEqual. A status other than Ready, or any differing byte,
                    // leads to the exception.
                    local.status == CustodyState.Ready && MessageDigest.isEqual(it.publicKeySet.hash(), keySet.toPublicKeySet().hash())
                } ?: throw KeyApprovalException(
                    "This phone does not hold your contact encryption keys yet. Approve on a device that holds them, or set up contact files here first.",
                )
                // A grant already prepared is reused; a new one is sealed, checked and stored first (ContactGrantLambda kind 2).
                withPrepared(grant, ContactGrantLambda(grant, keySet, localKeys, request.joinRequestId, privateKey, request)) as PreparedContactDeviceGrant
            } finally {
                // Zeroes the decoded private key, so the prepared grant must already hold
                // everything it needs by this point.
                privateKey.fill(0)
                // localKeys is this same object, so the arrays used for sealing are cleared here
                // as well.
                local.keySet?.let {
                    it.receivePrivatePkcs8.fill(0)
                    it.signingPrivatePkcs8.fill(0)
                }
            }
            // Sends the prepared grant, whether it was just sealed or reused from the store.
            approveDeviceGrant(grant, prepared, keySet)
        } }

    suspend fun applyApproval(approval: GrantApproval): Boolean =
        approveJoinRequest(approval.account, approval.request, approval.confirmation)

    /**
     * The joined device's side of an approved join: the grant stored with its session is fetched,
     * checked against the account's published key set, opened with this device's key and kept as
     * its contact keys, then completed on the relay. A changed or refused grant throws and stays stored.
     */
    suspend fun takeApprovedGrant(): Boolean = withContext(Dispatchers.IO) { mutex.withLock {
        // Each early false means no approved grant is pending for this device: there is no
        // identity, no verified key pair, or no request recorded for this account and public key.
        val account = tokens.currentIdentity() ?: return@withContext false
        val (publicKey, privateKey) = devices.get().loadVerifiedKeyPair() ?: return@withContext false
        val requestId = tokens.getApprovedGrantRequest(account, publicKey) ?: return@withContext false
        val grant = prepareGrant(account)
        val keySet = awaitApproval(grant) ?: return@withContext false
        // A reply that is not a success throws through requestOrThrow and leaves the stored
        // request in place for a later call.
        val custodyGrant = ContactKeyCustody(requestOrThrow(grant) { grant.api.getContactClipboardDeviceGrant(requestId, account) })
        val publicKeySet = keySet.toPublicKeySet()
        // Passes the values the grant is checked against (relay, participant, request, this
        // device, its public key, the published key set and the grant epoch) before any key is
        // opened.
        custodyGrant.validateGrant(grant.relay, keySet.participantId, requestId, account.device, Base64.getDecoder().decode(publicKey), publicKeySet, keySet.grantEpoch)
        val pkcs8 = Base64.getDecoder().decode(privateKey)
        val local = try {
            // Opens the key set with this device's private key and a security code derived from
            // the grant digest.
            custodyGrant.unlockLocalKeySet(publicKeySet, ApprovalCrypto.privateKeyFromPkcs8(pkcs8), ApprovalCrypto.securityCode(custodyGrant.grantDigest))
        } finally {
            // The decoded private key is zeroed whether unlocking succeeds or throws.
            pkcs8.fill(0)
        }
        try {
            // The kept key set must end up Ready. Otherwise the call throws before the relay is
            // told anything.
            check(keepKeySet(grant, local).status == CustodyState.Ready)
        } finally {
            local.receivePrivatePkcs8.fill(0)
            local.signingPrivatePkcs8.fill(0)
        }
        // Completion is sent only after the keys are kept locally. If it fails, the stored request
        // remains and a later call goes through the same steps again.
        requestOrThrow(grant) { grant.api.completeContactClipboardDeviceGrant(requestId, account) }
        // The approved-request record is removed last, once the relay has confirmed completion.
        tokens.revokeApprovedDeviceKeyGrant(publicKey, requestId, account)
        true
    } }

    /** Keeps [keys] as this device's key set unless its store entry was discarded or revoked (TaskAction case 21). */
    private fun keepKeySet(grant: RelayScope, keys: ContactClipboardLocalKeySet): ContactKeyCustodyLoadResult =
        TaskAction(21, FileApprovalRepository(grant.api, tokens, devices.get(), custody.get(), appContext), keys).invoke() as ContactKeyCustodyLoadResult

    /** Sends a grant prepared earlier and left unconfirmed, or drops it once the directory moved on. */
    suspend fun syncApprovals() {
        // Takes in any approved grant for this device first. A throw here stops the call before
        // the manual transfer step runs.
        takeApprovedGrant()
        // Runs inside a child coroutine scope, so syncApprovals returns only when that scope's
        // children have finished.
        coroutineScope { ManualTransferSuspendAction(this@ContactGrantRepository).invoke(this) }
    }

    /** The device key pair store the grant approval store is bound to (ContactGrantSync). */
    internal val deviceKeyProvider: Provider<DeviceKeyStore> get() = devices

    /** A grant prepared earlier and left unconfirmed, with the key set and relay scope that sending it needs. */
    class KeptGrant internal constructor(
        internal val scope: RelayScope,
        val prepared: PreparedContactDeviceGrant,
        internal val keySet: ContactClipboardKeySetResponse,
    )

    /** The grant prepared earlier and left unconfirmed for the signed-in account; null when none is kept. */
    suspend fun keptGrant(): KeptGrant? = withContext(Dispatchers.IO) {
        /**
         * Null when no identity is signed in.
         */
        val grant = prepareGrant(tokens.currentIdentity() ?: return@withContext null)
        /**
         * Reads the stored grant only while the scope's owner is still the signed-in identity. The
         * result is null when no grant is stored.
         */
        val prepared = withPrepared(grant) { it.readGrant() } ?: return@withContext null
        /**
         * May throw KeyApprovalException when the relay demands a rekey and recovery fails.
         */
        val keySet = awaitApproval(grant) ?: return@withContext null
        KeptGrant(grant, prepared, keySet)
    }

    /** Sends [kept] (true), or drops it once the directory moved on (false); a failed send throws and keeps it. */
    suspend fun sendKeptGrant(kept: KeptGrant): Boolean = withContext(Dispatchers.IO) {
        // Checks the grant's owner and directory again before anything is sent.
        approveDeviceGrant(kept.scope, kept.prepared, kept.keySet)
    }

    /**
     * Maps the three fetch outcomes: no key set anywhere gives null, failed recovery throws, and a
     * current key set is returned.
     */
    internal suspend fun ContactGrantRepository.awaitApproval(grant: RelayScope): ContactClipboardKeySetResponse? {
        return when (val outcome = fetchAndApprove(grant)) {
            DeviceApprovedOutcome -> null
            DeviceDeniedOutcome -> {
                // Sent at most once per instance, even though this throw repeats on every call.
                reportOnce("not_completed")
                throw KeyApprovalException(
                    "Your contact encryption keys need recovery before this device can send " +
                        "them. Open Files to restore contact keys, or approve on a device that holds them.",
                )
            }
            is RecoveredKeyOutcome -> outcome.keySet
        }
    }


    private suspend fun ContactGrantRepository.isDeviceApproved(grant: RelayScope, request: PendingJoinRequest): Boolean {
        val session = tokens.currentAuthSession()
        val account = grant.owner
        // Checked against the session read now, so the device list is fetched with a session that
        // still belongs to the scope's account.
        check(
            session.userId == account.id &&
                session.deviceId == account.device &&
                session.epoch == account.epoch,
        )
        val response: MyDevicesResponse = requestOrThrow(grant) { grant.api.getMyDevices(session) }
        // Revoked entries are skipped, so a revoked device with the right id never matches.
        val device = response.devices.firstOrNull { !it.isRevoked && it.deviceId == request.joiningDeviceId }
        val publicKey = device?.e2ePublicKey?.takeIf(String::isNotBlank)
        // A blank or absent published key gives false, even when the request carries no key
        // either.
        return publicKey != null && publicKey == request.joiningE2ePublicKey
    }


    /**
     * Both branches first check the grant's owner, relay, device and key. False means the
     * directory moved on since the grant was prepared, and nothing is sent.
     */
    internal suspend fun ContactGrantRepository.approveDeviceGrant(grant: RelayScope, prepared: PreparedContactDeviceGrant, response: ContactClipboardKeySetResponse): Boolean {
        val account = grant.owner
        val e2ePublicKey = Base64.getDecoder().decode(grant.publicKey)
        prepared.validateOwner(account.id, grant.relay, account.device, e2ePublicKey)
        return if (prepared.matchesDirectory(response.toPublicKeySet(), response.directoryRevision, response.grantEpoch)) {
            putDeviceGrant(grant, prepared, response)
            true
        } else {
            verifyPrepared(grant)
            // Runs requireMatches on the stored grant only while the owner is still signed in.
            tokens.runIfIdentity(grant.owner) { grant.store.requireMatches(prepared) }
            false
        }
    }


    /**
     * Builds a fresh RelayScope and API client on each call. Only the grant store is shared
     * between calls that produce the same suffix.
     */
    internal fun ContactGrantRepository.prepareGrant(account: Account): RelayScope {
        val store = tokens
        store.requireIdentity(account)
        val accountDeviceId = account.device
        val currentAuthSession = store.currentAuthSession()
        check(
            currentAuthSession.userId == account.id &&
                currentAuthSession.deviceId == accountDeviceId &&
                currentAuthSession.epoch == account.epoch,
        )
        // A session without a server URL fails here with IllegalArgumentException.
        val issuer = requireNotNull(currentAuthSession.serverUrl)
        val relayDomain = ApprovalCrypto.canonicalOrigin(issuer)
        // Destructuring keeps only the first component of the verified key pair, the public key. A
        // missing pair throws.
        val (publicKey) = requireNotNull(devices.get().loadVerifiedKeyPair())
        // One approval store per relay domain, user, device and device key.
        val suffix = Base64.getUrlEncoder().withoutPadding().encodeToString(
            ApprovalCrypto.sha256(ApprovalCrypto.transcript("pritabex-device-grant-approval-store-v1", ApprovalCrypto.encodeString(relayDomain), ApprovalCrypto.encodeString(account.id), ApprovalCrypto.encodeString(accountDeviceId), ApprovalCrypto.encodeString(publicKey))),
        )
        // On a ConcurrentMap, getOrPut may build a store twice under a race, but every caller gets
        // back the one that was put first. The store reads and commits the preferences entry named
        // by the suffix.
        val grantStore = inFlight.getOrPut(suffix) { DeviceGrantStore({ readStorage(suffix) }, { value -> commitStorage(suffix, value) }) }
        return RelayScope(account, relayDomain, publicKey, apiFactory.create(issuer, currentAuthSession, true), grantStore)
    }


    /**
     * Called around each relay call, so a reply is dropped if the coroutine was cancelled, the
     * signed-in identity changed, or the device key pair was replaced in the meantime.
     */
    private suspend fun ContactGrantRepository.verifyPrepared(grant: RelayScope) {
        coroutineContext.ensureActive()
        tokens.requireIdentity(grant.owner)
        // Fails when no verified key pair is loaded, because null never equals the scope's key.
        check(devices.get().loadVerifiedKeyPair()?.first == grant.publicKey)
    }


    private suspend fun ContactGrantRepository.fetchAndApprove(grant: RelayScope): ApprovalOutcome {
        // The reply's user id must match the owner. The reply also feeds the participant id
        // derivation below.
        val me: MeQuotaResponse = requestOrThrow(grant) { grant.api.getMeQuota(grant.owner) }
        check(me.userId == grant.owner.id)
        var response = grant.api.getContactClipboardOwnKeySet(session = grant.owner)
        verifyPrepared(grant)
        // A rekey is recognised either from a successful body's state or from a 409 whose small
        // error body the protocol reports as rekey-required. use closes that error body once it
        // has been read.
        if (response.body()?.state == "rekey_required" ||
            (response.code() == 409 && response.errorBody()?.use { body ->
                // Only small error bodies are inspected.
                val source = body.source()
                // Buffers up to 1025 bytes. A size of 1024 or less means the whole body arrived,
                // so a 300-byte body is parsed and a 1500-byte body is not.
                source.request(1025L)
                source.buffer.size <= 1024L && ManualTransferProtocol.isRekeyRequiredBody(source.buffer.readUtf8())
            } == true)
        ) {
            val recovered = try {
                runApproval(grant, me)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other exception is reported once as threw_ plus its class name, for example
                // threw_IllegalStateException, and then rethrown. Cancellation passes through
                // unreported.
                reportOnce("threw_" + e.javaClass.simpleName)
                throw e
            }
            if (!recovered) {
                if (!response.isSuccessful) response.errorBody()?.close()
                return DeviceDeniedOutcome
            }
            // Fetched again so that the checks below see the key set written by recovery.
            response = grant.api.getContactClipboardOwnKeySet(session = grant.owner)
            verifyPrepared(grant)
        }
        // use closes the error body, if there is one, on every path out, including the early
        // return.
        return response.errorBody().use { errorBody ->
            verifyPrepared(grant)
            // A 404 counts as a missing key set only when its small body says so. Any other 404
            // throws below.
            if (response.code() == 404) {
                if (errorBody != null) {
                    val source = errorBody.source()
                    source.request(1025L)
                    if (source.buffer.size <= 1024L && ManualTransferProtocol.isKeySetMissingBody(source.buffer.readUtf8())) {
                        // The participant id is derived without a published one, because none
                        // exists yet.
                        val local = custody.get().loadPreviousKeySet(grant.relay, ManualTransferProtocol.participantIdFor(grant.owner.id, me, null))
                        try {
                            // The relay's missing key set is accepted only if this device also
                            // holds none. A locally held key set makes this check throw.
                            check(local.status == CustodyState.Missing && local.keySet == null)
                        } finally {
                            // Wipe any private key material that was loaded.
                            local.keySet?.let {
                                it.receivePrivatePkcs8.fill(0)
                                it.signingPrivatePkcs8.fill(0)
                            }
                        }
                        // awaitApproval turns this into null, which callers treat as nothing to
                        // approve.
                        return DeviceApprovedOutcome
                    }
                }
                throw IllegalStateException("Check failed.")
            }
            check(response.isSuccessful)
            val keySet = requireNotNull(response.body())
            val publicKeySet = keySet.toPublicKeySet()
            // The published key set must be current, have a positive revision and epoch, and
            // belong to this relay and to the participant id derived for the owner.
            check(
                keySet.state == "current" &&
                    keySet.directoryRevision > 0L &&
                    keySet.grantEpoch > 0L &&
                    publicKeySet.relayDomain == grant.relay &&
                    publicKeySet.participantId == ManualTransferProtocol.participantIdFor(grant.owner.id, me, publicKeySet.participantId),
            )
            RecoveredKeyOutcome(keySet)
        }
    }


    /**
     * Unlike in approveDeviceGrant, a directory mismatch here throws rather than returning false.
     */
    private suspend fun ContactGrantRepository.putDeviceGrant(grant: RelayScope, prepared: PreparedContactDeviceGrant, response: ContactClipboardKeySetResponse) {
        val account = grant.owner
        val e2ePublicKey = Base64.getDecoder().decode(grant.publicKey)
        prepared.validateOwner(account.id, grant.relay, account.device, e2ePublicKey)
        check(prepared.matchesDirectory(response.toPublicKeySet(), response.directoryRevision, response.grantEpoch))
        val deviceGrant = prepared.grant
        verifyPrepared(grant)
        val response2 = grant.api.putContactClipboardDeviceGrant(
            deviceGrant.joinRequestId,
            ContactClipboardDeviceGrantPutRequest(
                prepared.expectedDirectoryRevision,
                true,
                ContactClipboardDeviceGrantWire(
                    deviceGrant.relayDomain, deviceGrant.ownerParticipantId, deviceGrant.joinRequestId,
                    deviceGrant.grantingDeviceId, deviceGrant.grantingDevicePublicKey, deviceGrant.joiningDeviceId,
                    deviceGrant.joiningDevicePublicKey, deviceGrant.grantEpoch, deviceGrant.keySetHash,
                    deviceGrant.nonce, deviceGrant.ciphertext,
                ),
            ),
            grant.owner,
        )
        if (response2.isSuccessful) {
            val accepted: ContactClipboardDeviceGrantMutationResponse = requireNotNull(response2.body())
            // Both created and unchanged are accepted, so resending a grant the relay already
            // holds succeeds. Every echoed field must equal the one sent.
            check(accepted.status in setOf("created", "unchanged") && accepted.joinRequestId == deviceGrant.joinRequestId && accepted.targetDeviceId == deviceGrant.joiningDeviceId && accepted.grantEpoch == deviceGrant.grantEpoch && accepted.keySetHash == deviceGrant.keySetHash)
            verifyPrepared(grant)
            // After acceptance, the stored grant is checked against the one just sent, and only
            // while the owner is still signed in.
            tokens.runIfIdentity(grant.owner) { grant.store.requireMatches(prepared) }
            return
        }
        // Reads at most 1024 bytes of the error body as text. A larger or absent body gives an
        // empty string.
        val body = response2.errorBody()?.use { errorBody ->
            val source = errorBody.source()
            source.request(1025L)
            if (source.buffer.size <= 1024L) source.buffer.readUtf8() else ""
        }.orEmpty()
        verifyPrepared(grant)
        // Malformed JSON, a body that is not an object, or a reasonCode that is not a primitive
        // all count as not revoked, through runCatching.
        if (response2.code() == 404 && runCatching { JsonParser.parseString(body).asJsonObject["reasonCode"]?.takeIf(JsonElement::isJsonPrimitive)?.asString == "requester_revoked" }.getOrDefault(false)) {
            // Runs ClipboardGrantTask for this scope and prepared grant only under the owner's
            // identity.
            tokens.runIfIdentity(grant.owner, ClipboardGrantTask(grant, prepared, this))
            try {
                // A failure while reporting is swallowed so that the exception below is still
                // thrown.
                Sentry.withScope(ErrorReportAction("requester_revoked", 2))
            } catch (e: Exception) {
            }
            throw IllegalStateException("That device request was removed. Its prepared approval was dropped.")
        }
        // Any other failure leaves the prepared grant stored so it can be sent again.
        throw IllegalStateException("Device approval could not be confirmed. The prepared keys were kept. Retry from Devices.")
    }


    private fun ContactGrantRepository.reportOnce(reason: String) {
        // add returns true only for a new reason, so each reason is reported at most once. Because
        // it is marked before sending, a failed report is never retried.
        if (reportedErrors.add(reason)) {
            try {
                Sentry.withScope(ErrorReportAction(reason, 9))
            } catch (e: Exception) {
            }
        }
    }


    /**
     * The scope is verified before and after the call, so a reply that arrives after a change of
     * identity or key is discarded.
     */
    private suspend fun <T : Any> requestOrThrow(grant: RelayScope, call: suspend () -> Response<T>): T {
        verifyPrepared(grant)
        val response = call()
        // Closes a failed reply's error body before the exception below is thrown.
        if (!response.isSuccessful) response.errorBody()?.close()
        verifyPrepared(grant)
        if (!response.isSuccessful) {
            throw IllegalStateException("Device approval could not be confirmed. The prepared keys were kept. Retry from Devices.")
        }
        // A success without a body fails with IllegalArgumentException.
        return requireNotNull(response.body())
    }


    private suspend fun ContactGrantRepository.runApproval(grant: RelayScope, me: MeQuotaResponse): Boolean {
        // Recovery gets callbacks for re-verifying the scope, reporting once, loading a local key
        // set by participant id and running code on the grant store under the owner.
        return KeySetRecovery.recoverOwnKeySet(
            grant.api,
            grant.owner,
            grant.relay,
            me,
            { verifyPrepared(grant) },
            { reason: String -> reportOnce(reason) },
            { participantId: String -> custody.get().loadPreviousKeySet(grant.relay, participantId) },
            { block -> withPrepared(grant, block) },
        )
    }


    /**
     * The function runs only through tokens.runIfIdentity for the scope's owner. The unchecked
     * cast to A means a wrong type shows up as a ClassCastException where the caller uses the
     * result.
     */
    internal fun <A> ContactGrantRepository.withPrepared(grant: RelayScope, function: (DeviceGrantStore) -> A): A {
        val account = grant.owner
        @Suppress("UNCHECKED_CAST")
        return tokens.runIfIdentity(account) { TaskAction(23, function, grant).invoke() as A }
    }

    /**
     * Passed to FileApprovalRepository when a key set that was taken in is kept.
     */
    private val appContext = context

    /** Reads a stored grant entry by key (TaskAction case 24 requires it to be present). */
    val transform: (String) -> String? get() = readStorage

    companion object {
        /**
         * Volatile, so a write from one thread is seen by reads on other threads.
         */
        @Volatile
        var preferences: SharedPreferences? = null
    }
}
