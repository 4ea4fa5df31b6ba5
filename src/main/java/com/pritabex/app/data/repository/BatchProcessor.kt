package com.pritabex.app.data.repository

import app.auth.Account
import app.transfer.markShareTransferQueued

/**
 * Hands an account's queued contact batches to ManualTransferWorker, which sends them through
 * [BatchRepository.sendPendingBatches].
 */
class BatchProcessor(private val repository: BatchRepository) {
    /** The account must still be the signed-in one; its batches go out on an unmetered network. */
    fun process(account: Account) {
        repository.tokenStore.requireIdentity(account)
        repository.context.markShareTransferQueued(true)
    }
}
