package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.auth.ScopeEntry
import app.ui.files.ActionScope
import app.ui.files.FilesViewModel
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.data.model.PendingJoinRequest
import kotlinx.coroutines.flow.MutableStateFlow

/*
 * The names app.trust.ContactSyncLambda's repository cases (2 to 7, 12) call, over built members.
 */

/** The relay scope a contact device grant is verified under (ContactSyncLambda case 7). */
typealias ContactGrantHolder = RelayScope

/** The account the scope's grant runs for. */
val RelayScope.account: Account get() = owner

/** A device grant with its verified digest: the holder ClipboardGrantTask publishes pending, with the digest set. */
typealias VerifiedDeviceGrant = ContactDeviceGrantHolder

/** Where a verified grant is published: the grant state CleanupTask clears. */
val ContactGrantRepository.verifiedGrants: MutableStateFlow<Any?> get() = pendingGrant

/** The store that keeps the pending clipboard publish (ContactSyncLambda case 2). */
val ClipboardRepository.scopeStore: EncryptedSessionStore get() = tokenStore

/** The publish still pending for [account], or null. */
fun EncryptedSessionStore.currentEntry(account: Account): ScopeEntry? = pendingPublishFor(account)

/** Replaces the pending publish with [entry]; false when the store refused it. */
fun EncryptedSessionStore.replaceEntry(account: Account, entry: ScopeEntry): Boolean = commitPendingPublish(account, entry)

/** The pending join requests the devices screen lists (ContactSyncLambda case 3). */
val DeviceRepository.pendingRequests: MutableStateFlow<List<PendingJoinRequest>> get() = pendingJoinRequestsState

/** The session the device list was last refreshed for (ContactSyncLambda case 4). */
var DeviceRepository.lastSession: AuthSessionSnapshot?
    get() = activeSession
    set(value) {
        activeSession = value
    }

/** True when [other] holds other credentials than this snapshot. */
fun AuthSessionSnapshot.differsFrom(other: AuthSessionSnapshot): Boolean = !sameCredentials(other)

/** The relay identity the custody store discards revoked keys under. */
fun EncryptedSessionStore.getRelayTarget(relayDomain: String): Pair<String, String>? = identityForRelay(relayDomain)

/**
 * Claims [tag]'s request slot for [identity], replacing a running one when [force] is set, with
 * [onStart] run when it is claimed; run under the session store's lock (ContactSyncLambda case 12).
 */
class FileDownloadAction(
    private val viewModel: FilesViewModel,
    private val identity: Account,
    private val force: Boolean,
    private val tag: String,
    private val onStart: () -> Any?,
    private val kind: Int,
) : () -> ActionScope? {
    override fun invoke(): ActionScope? = viewModel.claimRequestFor(identity, tag, force, onStart)
}
