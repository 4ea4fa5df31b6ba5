package com.pritabex.app.data.repository

/**
 * One multi-file manual transfer as its rows know it: the client batch id in their ids
 * ("queued_<clientBatchId>_<index>") and the number of files, so each index lies in 0 until batchSize.
 */
data class ManualBatch(val clientBatchId: String, val batchSize: Int)
