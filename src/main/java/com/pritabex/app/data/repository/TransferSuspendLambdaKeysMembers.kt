package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.DeviceKeyStore
import app.trust.ApprovalCrypto
import app.trust.ContactKeyCustodyLoadResult
import app.trust.TaskAction
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import crypto.GrantKeyDerivation
import crypto.KeyCodec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mapping.toPublicKeySet
import retrofit2.Response

// The members that the first commit's confirmFileKeys (TransferSuspendLambdaKeys.kt) calls on
// ContactClipboardKeyRepository, joined to the built ones: the approved grant stored for this device
// (EncryptedSessionStore), the relay's device-grant routes, ContactKeyCustody and the key custody
// store (TaskAction case 21), as ContactGrantRepository.takeApprovedGrant uses them. The pending
// confirmation ({request, grant, digest, confirmed}) is kept in the session store's preferences.

internal const val PENDING_KEY = "file_key_confirmation_pending"
private const val CHANGED = "File security changed. Refresh to check it again."

/** One file-key confirmation at a time (the app keeps one contact key repository). */
private val confirmationMutex = Mutex()

/** The own key set each account's last snapshot was loaded with ([loadSnapshot]). */
private val loadedKeySets = ConcurrentHashMap<Account, ContactClipboardKeySetResponse>()

val ContactClipboardKeyRepository.mutex: Mutex get() = confirmationMutex

/** This device's key pair store. */
val ContactClipboardKeyRepository.deviceKeyStore: DeviceKeyStore get() = DeviceKeyStore(tokenStore.appContext)

/** This device's verified key pair (public, private PKCS#8, both Base64), or null. */
fun DeviceKeyStore.read(): Pair<String, String>? = loadVerifiedKeyPair()

/**
 * The state [account]'s approved grant is confirmed against, or null when no grant is stored for
 * this device or the account's key set is not published. The key set is fetched unless
 * [forceRefresh] is false and one was loaded for [account] before; only a current key set counts
 * unless [allowRekey].
 */
suspend fun ContactClipboardKeyRepository.loadSnapshot(account: Account, allowRekey: Boolean, forceRefresh: Boolean): FileKeySnapshot? {
    tokenStore.requireIdentity(account)
    val (publicKey) = deviceKeyStore.read() ?: return null
    val requestId = tokenStore.getApprovedGrantRequest(account, publicKey) ?: return null
    val cached = if (forceRefresh) null else loadedKeySets[account]
    val keySet = cached ?: run {
        val response = api.getContactClipboardOwnKeySet(session = account)
        tokenStore.requireIdentity(account)
        if (!response.isSuccessful) {
            response.errorBody()?.close()
            return null
        }
        response.body() ?: return null
    }
    if (keySet.state != "current" && !(allowRekey && keySet.state == "rekey_required")) return null
    val publicKeys = keySet.toPublicKeySet()
    if (publicKeys.relayDomain != ApprovalCrypto.canonicalOrigin(tokenStore.serverUrl.orEmpty())) return null
    loadedKeySets[account] = keySet
    return FileKeySnapshot(account, requestId, publicKeys.participantId, publicKey, keySet, publicKeys)
}

/** The pending confirmation stored for [snapshot]'s grant, or null. */
fun ContactClipboardKeyRepository.pendingConfirmation(snapshot: FileKeySnapshot): JsonObject? {
    val stored = tokenStore.prefs.getString(PENDING_KEY, null) ?: return null
    val pending = runCatching { JsonParser.parseString(stored).asJsonObject }.getOrNull() ?: return null
    return pending.takeIf {
        ContactClipboardKeyRepository.stringField(it, "grant") == snapshot.grantId &&
            ContactClipboardKeyRepository.stringField(it, "account") == snapshot.account.id
    }
}

/** The text of [name] in [json], or null when it is missing or not a string. */
fun ContactClipboardKeyRepository.Companion.stringField(json: JsonObject, name: String): String? =
    json.get(name)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

/** The device id a stored request names (its trimmed text; blank names none). */
fun ContactClipboardKeyRepository.requestId(request: String?): String? = request?.trim()?.takeIf(String::isNotEmpty)

/** Fails unless [unchanged]: what the user confirmed no longer matches. */
fun ContactClipboardKeyRepository.requireUnchanged(unchanged: Boolean) {
    if (!unchanged) throw IllegalStateException(CHANGED)
}

/** Runs a relay call of [snapshot]'s account; the account must be the signed-in one before and after. */
suspend fun <T> ContactClipboardKeyRepository.withDirectory(snapshot: FileKeySnapshot, block: suspend () -> T): T {
    tokenStore.requireIdentity(snapshot.account)
    val result = block()
    tokenStore.requireIdentity(snapshot.account)
    return result
}

private fun <T> Response<T>.bodyOrChanged(): T {
    if (!isSuccessful) {
        errorBody()?.close()
        throw IllegalStateException(CHANGED)
    }
    return body() ?: throw IllegalStateException(CHANGED)
}

/** The relay's grant for [snapshot]'s join request, made for [confirmation]'s device. */
suspend fun ContactClipboardKeyRepository.requestDeviceGrant(
    confirmation: FileKeyConfirmation,
    snapshot: FileKeySnapshot,
): ContactClipboardDeviceGrantResponse {
    requireUnchanged(confirmation.accountId == snapshot.account)
    val grant = api.getContactClipboardDeviceGrant(snapshot.grantId, snapshot.account).bodyOrChanged()
    requireUnchanged(grant.joiningDeviceId == confirmation.deviceId)
    return grant
}

/** Stores [pending] for [snapshot]'s grant; a failed write throws. */
fun ContactClipboardKeyRepository.savePending(snapshot: FileKeySnapshot, pending: JsonObject) {
    pending.addProperty("grant", snapshot.grantId)
    pending.addProperty("account", snapshot.account.id)
    check(tokenStore.prefs.edit().putString(PENDING_KEY, pending.toString()).commit()) { "File keys could not be saved. Existing keys were preserved." }
}

/** The account's own key set as the relay publishes it now. */
suspend fun ContactClipboardKeyRepository.fetchOwnKeySet(snapshot: FileKeySnapshot): ContactClipboardKeySetResponse =
    api.getContactClipboardOwnKeySet(session = snapshot.account).bodyOrChanged()

/**
 * The commit point of a confirmation: the stored confirmation must be the confirmed one for
 * [snapshot]'s grant, and the grant still stored for this device; it is marked committed.
 */
fun ContactClipboardKeyRepository.commitConfirmation(snapshot: FileKeySnapshot) {
    val pending = pendingConfirmation(snapshot)
    requireUnchanged(pending?.get("confirmed")?.takeIf { it.isJsonPrimitive }?.asBoolean == true)
    requireUnchanged(tokenStore.getApprovedGrantRequest(snapshot.account, snapshot.devicePublicKey) == snapshot.grantId)
    pending!!.addProperty("committed", true)
    savePending(snapshot, pending)
}

/** The key custody the confirmed keys go to (TaskAction case 21, as ContactGrantRepository keeps a grant's keys). */
class FileKeyVault internal constructor(private val approvals: FileApprovalRepository) {
    /** Keeps [keys]' key set as [account]'s contact keys unless its store entry was discarded or revoked. */
    fun replace(account: Account, keys: () -> ContactClipboardLocalKeySet): ContactKeyCustodyLoadResult {
        approvals.sessionStore.requireIdentity(account)
        return TaskAction(21, approvals, keys()).invoke() as ContactKeyCustodyLoadResult
    }
}

val ContactClipboardKeyRepository.keyVault: FileKeyVault
    get() = FileKeyVault(FileApprovalRepository(api, tokenStore, deviceKeyStore, custody, tokenStore.appContext))

/** [keys] as the custody keeps them: their private keys must match the public key set. */
fun ContactClipboardKeyRepository.encodeLocalKeys(keys: ContactClipboardLocalKeySet): ContactClipboardLocalKeySet {
    keys.validatePrivateKeyBinding()
    return keys
}

/**
 * Completes [snapshot]'s grant on the relay once its keys are kept, then forgets the grant stored
 * for this device and the pending confirmation.
 */
suspend fun ContactClipboardKeyRepository.publishKeys(snapshot: FileKeySnapshot) {
    withDirectory(snapshot) { api.completeContactClipboardDeviceGrant(snapshot.grantId, snapshot.account) }.bodyOrChanged()
    tokenStore.revokeApprovedDeviceKeyGrant(snapshot.devicePublicKey, snapshot.grantId, snapshot.account)
    tokenStore.prefs.edit().remove(PENDING_KEY).commit()
    loadedKeySets.remove(snapshot.account)
}

/**
 * Prepares the confirmation of [account]'s approved grant for the user: the grant is fetched and
 * checked for this device, stored as pending (unconfirmed) with its digest, and the confirmation
 * with the security code to compare is returned; null when no grant is stored for this device.
 */
suspend fun ContactClipboardKeyRepository.prepareFileKeyConfirmation(account: Account): FileKeyConfirmation? = mutex.withLock {
    val snapshot = loadSnapshot(account, false, true) ?: return null
    val grant = withDirectory(snapshot) { api.getContactClipboardDeviceGrant(snapshot.grantId, account).bodyOrChanged() }
    val derivation = GrantKeyDerivation(grant)
    derivation.derive(
        snapshot.grantId,
        snapshot.contactId,
        account.device,
        account.userId,
        Base64.getDecoder().decode(snapshot.devicePublicKey),
        snapshot.publicKeys,
        snapshot.keySet.grantEpoch,
    )
    val digest = Base64.getUrlEncoder().withoutPadding().encodeToString(derivation.digest)
    savePending(snapshot, JsonObject().apply {
        addProperty("request", account.device)
        addProperty("digest", digest)
        addProperty("confirmed", false)
    })
    FileKeyConfirmation(
        account, false, account.device, digest, snapshot.keySet.directoryRevision, snapshot.keySet.grantEpoch,
        KeyCodec.fingerprint(derivation.publicKey),
    )
}
