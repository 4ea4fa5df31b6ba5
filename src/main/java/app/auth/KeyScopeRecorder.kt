/*
 * Keeps the (server, user, device) scopes whose keys the server revoked, in the preferences the
 * config names, so that keys held for such a scope can be discarded later.
 */
package app.auth

import config.ScopeRecorderConfig

class KeyScopeRecorder(private val config: ScopeRecorderConfig) {
    /** True once the scope is written to storage. */
    fun recordRevokedKeyScope(server: String, user: String, device: String): Boolean =
        config.deviceInfo.value.edit().putBoolean("$server\u001F$user\u001F$device", true).commit()
}
