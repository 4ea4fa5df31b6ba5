package com.pritabex.app.data.repository

import app.auth.Account
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * What resuming the queued contact batches left (`app.async.SuspendAction` kind 4): whether they
 * ran, and whether the own-device files may go next (the account they ran under is still the
 * signed-in one).
 */
class BatchResume(val batchesSucceeded: Boolean, val allowSingleTransfers: Boolean)

/** The manual-transfer run's first step: sends the queued contact batches of [token]'s account. */
class ResumeBatchesBlock(
    private val repository: BatchRepository,
    private val token: Account?,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> BatchResume {
    override suspend fun invoke(scope: CoroutineScope): BatchResume {
        // With no current session nothing is sent: batchesSucceeded is false and the run ends as success.
        // The session is used only inside this block.
        val session = token ?: return BatchResume(batchesSucceeded = false, allowSingleTransfers = false)
        repository.sendPendingBatches(session)
        return BatchResume(batchesSucceeded = true, allowSingleTransfers = repository.tokenStore.isIdentityCurrent(session))
    }
}

/**
 * The run's second step: uploads the own-device files left queued (their device was offline);
 * true when none is left queued.
 */
class SyncJob(
    private val repository: FileRepository,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        repository.sendPending(repository.session.currentAuthSession())
        return repository.outboxDao.getPending().none { it.targetDeviceId != null && it.bundleId == null }
    }
}
