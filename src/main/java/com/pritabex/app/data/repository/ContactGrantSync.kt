package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.trust.DeviceGrantStore
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import javax.inject.Provider

/*
 * The names ManualTransferSuspendAction case 6 (the grant approval sync) calls, over
 * ContactGrantRepository's members.
 */

/** The approval sync of a prepared contact-key device grant ([ContactGrantRepository.syncApprovals]). */
typealias ContactGrantSync = ContactGrantRepository

/** The session store whose signed-in account the sync runs for. */
val ContactGrantSync.accounts: EncryptedSessionStore get() = store

/** The signed-in account, if any. */
fun EncryptedSessionStore.currentAccount(): Account? = currentIdentity()

/** The device key pair store the grant store is bound to. */
val ContactGrantSync.deviceKeys: Provider<DeviceKeyStore> get() = deviceKeyProvider

/** The published grant state: the verified grant waiting to be taken, if any. */
val ContactGrantSync.state: GrantState get() = GrantState(this)

class GrantState(private val sync: ContactGrantSync) {
    val value: ContactDeviceGrantHolder? get() = sync.pendingGrant.value as? ContactDeviceGrantHolder
}

/** The account a published grant belongs to. */
val ContactDeviceGrantHolder.account: Account get() = owner

/** The relay scope of [account]'s grant approval store. */
fun ContactGrantSync.grantContext(account: Account): RelayScope = prepareGrant(account)

/** What to read from a grant approval store; kind 1 reads the prepared grant. */
class GrantFilter(private val kind: Int) : (DeviceGrantStore) -> Any? {
    override fun invoke(store: DeviceGrantStore): Any? = when (kind) {
        1 -> store.readGrant()
        else -> error("unknown grant filter $kind")
    }
}

/** Reads [filter]'s value from [grant]'s store while its owner is signed in. */
fun ContactGrantSync.prepareGrant(grant: RelayScope, filter: GrantFilter): Any? = withPrepared(grant, filter)

/** The owner's contact key set once the grant's approval went through, or null when nothing is to be sent. */
suspend fun ContactGrantSync.fetchKeySet(grant: RelayScope): ContactClipboardKeySetResponse? = awaitApproval(grant)

/** Sends [prepared] for [response]'s directory, or drops it once the directory moved on. */
suspend fun ContactGrantSync.applyGrant(grant: RelayScope, prepared: PreparedContactDeviceGrant, response: ContactClipboardKeySetResponse): Boolean =
    approveDeviceGrant(grant, prepared, response)
