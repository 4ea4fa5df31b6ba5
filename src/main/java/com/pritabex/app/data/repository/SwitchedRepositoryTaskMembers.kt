package com.pritabex.app.data.repository

import android.content.Context
import androidx.compose.foundation.lazy.DeferredTask
import app.transfer.markShareTransferQueued

/** The selection calls of [SwitchedRepositoryTask] on [repository]'s clipboard state. */
class SelectionHandler(private val repository: BatchRepository) {
    /** Makes [selection] the current one ([ClipboardRepository2.select]). */
    fun register(selection: ClipboardSelection) = repository.clipboards.select(selection)

    /**
     * Makes [selection] current and gives the signed-in auth session it now belongs to
     * (DeferredTask kind 12, with no account to check against).
     */
    fun handle(selection: ClipboardSelection): Any? = DeferredTask(repository, selection, null, 12).invoke()
}

/** The queue that [BatchRepository]'s outgoing batches are sent from. */
class BatchSource(private val context: Context) {
    /** Queues a run of ManualTransferWorker, which sends every batch still pending; gives the enqueue's result. */
    fun reload(): Any = context.markShareTransferQueued(true)
}
