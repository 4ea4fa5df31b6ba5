/*
 * Helpers that turn the stored session into the values jobs compare: the session when it is
 * complete, the account it belongs to, and the fingerprint that scopes its files.
 */
package app.auth

import java.security.MessageDigest

/** The current session, or null unless its server, ids and tokens are all present. */
fun EncryptedSessionStore.validSession(): AuthSessionSnapshot? =
    currentAuthSession().takeIf { session ->
        listOf(
            session.serverUrl, session.userId, session.deviceId, session.folderId,
            session.accessToken, session.refreshToken,
        ).none { it.isNullOrBlank() }
    }

/** The account the session belongs to, in the same form as EncryptedSessionStore.currentIdentity. */
fun AuthSessionSnapshot.toSessionKey(): Account =
    Account(userId.orEmpty().trim(), deviceId.orEmpty().trim(), epoch, serverUrl.orEmpty())

/**
 * Names the account scope (server and user) that the session's files belong to: 64 hex characters
 * of SHA-256, or null when the server or the user is missing.
 */
fun AuthSessionSnapshot.sessionFingerprint(): String? {
    val server = serverUrl?.takeIf { it.isNotBlank() } ?: return null
    val user = userId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val digest = MessageDigest.getInstance("SHA-256").digest("$server\u001F$user".toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) }
}

/** The current session when it is complete and has the server, user, device, folder and epoch of [expected]. */
fun EncryptedSessionStore.currentSessionFor(expected: AuthSessionSnapshot): AuthSessionSnapshot? =
    validSession()?.takeIf { it.toSessionKey() == expected.toSessionKey() && it.folderId == expected.folderId }
