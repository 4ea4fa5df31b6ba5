/*
 * Keeps the (server, user, device) scopes whose keys the server revoked, in the preferences the
 * config names, so that keys held for such a scope can be discarded later.
 */
package app.auth

import app.trust.ApprovalCrypto
import config.ScopeRecorderConfig

class KeyScopeRecorder(private val config: ScopeRecorderConfig) {
    /** True once the scope is written to storage. */
    fun recordRevokedKeyScope(server: String, user: String, device: String): Boolean =
        config.deviceInfo.value.edit().putBoolean("$server\u001F$user\u001F$device", true).commit()

    /**
     * When the relay's (user, device) scope was recorded as revoked, [clear] drops the participant's
     * keys and the record is forgotten once they are gone.
     */
    @Suppress("UNUSED_PARAMETER")
    fun discardRevokedDeviceKey(relay: String, user: String, device: String, participant: String, clear: () -> Boolean): DiscardOutcome {
        val prefs = config.deviceInfo.value
        val scopes = prefs.all.keys.filter { key ->
            val (server, scopeUser, scopeDevice) = key.split('\u001F').takeIf { it.size == 3 } ?: return@filter false
            scopeUser == user && scopeDevice == device &&
                runCatching { ApprovalCrypto.canonicalOrigin(server) }.getOrNull() == relay
        }
        if (scopes.isEmpty()) return DiscardOutcome.NotRevoked
        if (!clear()) return DiscardOutcome.DiscardFailed
        return if (prefs.edit().apply { scopes.forEach { remove(it) } }.commit()) DiscardOutcome.Discarded else DiscardOutcome.DiscardFailed
    }

    enum class DiscardOutcome { NotRevoked, Discarded, DiscardFailed }
}
