package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.EncryptedSessionStore
import app.auth.validSession
import kotlinx.coroutines.channels.ReceiveChannel

// The types that `app.async.BackgroundTaskLambda`'s cases capture, under the names the cases give them.

/** A secure-share import the share sheet sends or a Files draft is saved from (cases 12 and 24). */
typealias SharedItem = SecureShareImportMetadata

/** The contact files review that an identity repair answers (case 21, started by `ReviewActionCallback` kind 0). */
typealias FileShareRequest = FileEntry

/** The manual batch an outbox item is prepared for (case 4). */
typealias OutboxTarget = ManualBatch

/** A prepared device-grant scope: the relay API and the account it completes the grant for (case 6). */
typealias ContactGrantTarget = RelayScope

/** A shared item queued for a device: its name, its source uri if it has one, and the stream it is read from (case 12). */
class BatchTask(val name: String, val contentUri: String?, val open: kotlin.jvm.functions.Function0<Any?>)

/** The progress percents of a running transfer, in order (case 9). */
class TransferProgressSource(val progressUpdates: ReceiveChannel<Int>)

/** Runs once a device grant was checked (case 7). */
fun interface GrantSyncCallback {
    fun onGrantChecked(repository: ContactGrantRepository)
}

/** An own device's pending join request, answered from the Files tab (case 22). */
data class ContactGrantRequest(val joinRequestId: String, val owner: Account)

/** How answering a [ContactGrantRequest] ended: declined, already answered elsewhere, or refused by the relay. */
enum class ContactGrantDecision { Declined, AlreadyResolved, Failed }

/** The account and access token a relay task runs with (case 5). */
data class RelaySession(val account: Account, val token: String)

/** Whether the relay is set up (a server and a signed-in session) and the session's access token. */
class ClipboardRelayConfig(private val store: EncryptedSessionStore) {
    fun isEnabled(): Boolean = !store.serverUrl.isNullOrBlank()
    fun token(): String? = store.validSession()?.accessToken?.takeIf { it.isNotBlank() }
}

/** The relay a clipboard task runs against: its [config] and the [sessionStore] that holds the active account (case 5). */
class ClipboardRelay(val sessionStore: EncryptedSessionStore) {
    val config = ClipboardRelayConfig(sessionStore)
}


/** What a latest-clip fetch gives (`app.async.BackgroundTaskLambda` case 16, as `RefreshClipboardLambda` reads it). */
typealias ClipboardRepoState = ClipboardPollResult
