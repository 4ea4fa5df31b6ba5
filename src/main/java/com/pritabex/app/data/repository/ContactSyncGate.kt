package com.pritabex.app.data.repository

import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import kotlin.coroutines.CoroutineContext

/** The session store that gates [DeviceRepository]'s session-bound updates ([runContactSync]). */
internal val DeviceRepository.sessionGate: EncryptedSessionStore get() = tokenStore

/** [EncryptedSessionStore.runIfAuthSession] under the name the first commit's callers use: [action] runs only while [expected] is the session. */
internal fun <T> EncryptedSessionStore.withAuthSession(expected: AuthSessionSnapshot, action: () -> T): T =
    runIfAuthSession(expected, action)

/**
 * Makes [deviceIds] the devices the clipboard goes to ([DeviceRepository.selectDevices], blank ids
 * dropped), while the caller ([context]) is still active and [session] is still the signed-in one.
 */
internal fun DeviceRepository.syncContacts(context: CoroutineContext, session: AuthSessionSnapshot, deviceIds: ArrayList<String>) {
    ensureSessionActive(context, session)
    selectDevices(deviceIds.toSet())
}
