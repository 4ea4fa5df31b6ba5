package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.EncryptedSessionStore

/** The notification copy acts only for [session] while it is the signed-in one; else ClipMismatchException. */
internal fun EncryptedSessionStore.activate(session: Account) = requireIdentity(session)

/** Runs the failure handler [onFailure] only while [session] is still the signed-in one; else ClipMismatchException. */
internal fun EncryptedSessionStore.handleFailure(session: Account, onFailure: () -> Any?) {
    runIfIdentity(session) { onFailure() }
}
