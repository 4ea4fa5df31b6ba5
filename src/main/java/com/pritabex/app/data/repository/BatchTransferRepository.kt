package com.pritabex.app.data.repository

import android.content.Context
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem
import java.io.File
import java.io.InputStream

/** The account a batch is prepared under ([accountId]) and the owner the batch is recorded for. */
data class AccountScope(val accountId: Account, val ownerScope: String) {
    constructor(account: Account) : this(account, account.id)
}

/** One file picked for a batch: its name, type and a way to read it. */
class SelectedFile(val name: String, val mimeType: String?, private val open: () -> InputStream) {
    fun openStream(): InputStream = open()
}

/**
 * A batch of [fileCount] files being prepared for [ownerScope] under [clientBatchId]; at most
 * [maxParallel] of its files go up at once. Its rows share the bundle id [batchKey]
 * (`batch:<status>:<client batch id>`, the outbox's batch namespace).
 */
data class OutboxBatch(
    val fileCount: Int,
    val maxParallel: Int,
    val status: String,
    val ownerScope: String,
    val clientBatchId: String,
    val failure: String?,
) {
    val batchKey: String get() = "batch:$status:$clientBatchId"
}

/** Outbox file names: a picked name without any path part. */
object FileNames {
    fun sanitize(name: String): String =
        name.replace(Regex("[/\\\\:\\u0000]"), "_").trim().ifEmpty { "file" }
}

/** Checks that a batch's account is still the signed-in one ([EncryptedSessionStore]'s identity). */
class AccountGuard(private val sessionStore: EncryptedSessionStore) {
    /** Throws [ClipMismatchException] once [account] is no longer signed in. */
    fun ensureActive(account: AccountScope) = sessionStore.requireIdentity(account.accountId)

    /** Runs [block] while [account] is signed in; null when it is not, before or after. */
    suspend fun <T> runIfActive(account: AccountScope, block: suspend () -> T): T? {
        if (!sessionStore.isIdentityCurrent(account.accountId)) return null
        val result = block()
        return result.takeIf { sessionStore.isIdentityCurrent(account.accountId) }
    }
}

/** The signed-in auth session, taken while [matches] holds; throws [ClipMismatchException] otherwise. */
fun EncryptedSessionStore.capture(matches: () -> Boolean): AuthSessionSnapshot {
    val snapshot = currentAuthSession()
    return withAuthSession(snapshot) {
        if (!matches()) throw ClipMismatchException()
        snapshot
    }
}

/** The outbox side of preparing a multi-file batch for an own device ([prepareBatch]). */
class BatchTransferRepository(
    val context: Context,
    val sessionStore: EncryptedSessionStore,
    private val outboxDao: OutboxDao,
    private val api: PritaBexApi,
) {
    val accountGuard = AccountGuard(sessionStore)

    /** True while [account] is signed in and is the [expectedAccount], when one is given. */
    fun matchesSession(account: AccountScope, expectedAccount: Account?): Boolean =
        sessionStore.isIdentityCurrent(account.accountId) && (expectedAccount == null || expectedAccount == account.accountId)

    /** True when [deviceId] is one of the account's unrevoked devices and takes sealed files. */
    suspend fun supportsBatchTransfer(deviceId: String, session: AuthSessionSnapshot): Boolean {
        val response = api.getMyDevices(session)
        if (!response.isSuccessful) return false
        return response.body()?.devices.orEmpty().any { it.deviceId == deviceId && !it.isRevoked && it.e2eSupported }
    }

    suspend fun insertOutboxItems(items: List<OutboxItem>): Boolean {
        outboxDao.upsertAll(items)
        return true
    }

    /** Removes the files staged for [batch] and, while [account] is signed in, its rows. */
    suspend fun discardBatch(account: AccountScope, stagedFiles: List<File>, batch: OutboxBatch) {
        stagedFiles.forEach { it.delete() }
        if (sessionStore.isIdentityCurrent(account.accountId)) outboxDao.deleteBundle(batch.batchKey)
    }
}
