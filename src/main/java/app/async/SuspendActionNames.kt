package app.async

import app.auth.AuthSessionSnapshot
import app.auth.PendingRequest
import app.auth.toSessionKey

/** The replaced pending link's join request, as kind 13 reads it: its id, its server and its poll token. */
internal val PendingRequest.id: String get() = requestId
internal val PendingRequest.host: String get() = serverUrl
internal val PendingRequest.code: String get() = pollToken

/**
 * The files view model's request slots (`FilesViewModel.sessionStore`) as kind 11 uses them: the
 * clearing of a session's inbox history holds the slot "clearHistory:<session>" while it runs.
 */
internal fun LinkedHashMap<String, Long>.markPending(session: AuthSessionSnapshot) {
    this[clearHistoryKey(session)] = System.nanoTime()
}

/** Frees the session's clear-history slot and runs [onDone] when the slot was still held. */
internal fun LinkedHashMap<String, Long>.complete(session: AuthSessionSnapshot, onDone: () -> Any?) {
    if (remove(clearHistoryKey(session)) != null) onDone()
}

private fun clearHistoryKey(session: AuthSessionSnapshot) = "clearHistory:" + session.toSessionKey()
