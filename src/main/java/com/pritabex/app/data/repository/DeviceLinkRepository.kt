package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import app.auth.Account
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.PritaBexApi
import e2e.PreferenceAction
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/** A pending device link (join) request of [account], as the relay numbered it. */
data class DeviceLinkRequest(val account: Account, val requestId: String)

/** The relay's status of a device link request ("pending", "approved", "denied", "expired", ...). */
data class DeviceLinkStatus(val requestId: String, val status: String)

/** The device key this device links with: the current verified key pair (key id, private key). */
fun DeviceKeyStore.currentKey(): Pair<String, String>? = loadVerifiedKeyPair()

/**
 * The device link requests this device keeps: each pending request is stored in preferences under
 * the user, the device key and the account ([preferenceKey]) as `{"request": id}`, so it can be
 * withdrawn (ManualTransferSuspendAction case 5) and its status polled.
 */
class DeviceLinkRepository(
    private val context: Context,
    private val tokens: EncryptedSessionStore,
    val deviceKeys: DeviceKeyStore,
    val api: PritaBexApi,
) {
    val mutex = Mutex()
    /** Preference key to request id of the requests stored here. */
    val pendingRequests = ConcurrentHashMap<String, String>()
    val accountStore = Accounts()

    /** Fails unless [account] is the signed-in identity. */
    fun activate(account: Account) = tokens.requireIdentity(account)

    fun preferences(): Result<SharedPreferences> =
        runCatching { context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) }

    /** Stores [request] as this device's pending link request. */
    fun remember(request: DeviceLinkRequest) {
        val keyId = checkNotNull(deviceKeys.currentKey()).first
        val key = preferenceKey(e2e.Identifiers.normalize(accountStore.userId() ?: ""), keyId, request.account)
        preferences().getOrThrow().edit().putString(key, "{\"request\":\"${request.requestId}\"}").commit()
        pendingRequests[key] = request.requestId
    }

    /** The account side of the stored requests: the signed-in user, the edits and the withdrawals made. */
    inner class Accounts {
        val withdrawn: MutableSet<String> = ConcurrentHashMap.newKeySet()

        fun userId(): String? = tokens.currentIdentity()?.id

        /** Runs [action] while [account] is still the signed-in identity. */
        fun edit(account: Account, action: PreferenceAction): Boolean {
            tokens.requireIdentity(account)
            return action()
        }

        fun recordWithdrawal(keyId: String, requestId: String, account: Account) {
            withdrawn += "${account.id}|$keyId|$requestId"
        }
    }

    companion object {
        private const val PREFERENCES = "device_link_requests"

        fun preferenceKey(userKey: String, keyId: String, account: Account): String =
            "link|$userKey|$keyId|${account.relay}|${account.device}"
    }
}

/** One poll of [request]'s status at the relay; [previous] and [attempt] number repeated polls. */
class DeviceLinkPoll(
    private val repository: DeviceLinkRepository,
    private val request: DeviceLinkRequest,
    private val previous: DeviceLinkStatus?,
    private val attempt: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val response = repository.api.pollDeviceJoinRequest(request.requestId, request.account.relay)
        val status = response.body()?.status ?: if (response.code() == 404) "withdrawn" else previous?.status ?: "unknown"
        return DeviceLinkStatus(request.requestId, status)
    }
}
