package outbox

import com.pritabex.app.data.db.OutboxDao
import com.pritabex.app.data.db.OutboxItem

/**
 * The outbox transactions that app.data.dao's OutboxMutation and OutboxWriteAction run: each runs
 * the DAO's @Transaction method of the same arguments. Those callers resume with Unit, so whether
 * the row was written is read back from the outbox.
 */
object OutboxTransactions {
    /**
     * Puts [item] in place while its batch [bundleId] still holds the error text [staleError]
     * (OutboxMutation variant 0, which the first commit's OutboxDaoImpl.replaceItemIfBundleMatches built).
     */
    @JvmStatic
    suspend fun updateItemInTransaction(dao: OutboxDao, bundleId: String, staleError: String, item: OutboxItem) {
        dao.replaceItemIfBundleMatches(bundleId, staleError, item)
    }

    /** Puts [item] in place of a single transfer still queued with the error text [errorMsg] (variant 1). */
    @JvmStatic
    suspend fun replaceItemInTransaction(dao: OutboxDao, oldFileRecordId: String, errorMsg: String, item: OutboxItem) {
        dao.replaceQueuedSingleTransfer(oldFileRecordId, errorMsg, item)
    }

    /** Takes the fresh admission of batch [bundleId] for [attempt]. */
    @JvmStatic
    suspend fun applyUpdateInTransaction(dao: OutboxDao, bundleId: String, freshError: String, attempt: Int, block: () -> Unit) {
        dao.consumeFreshBatchAdmission(bundleId, freshError, attempt, block)
    }
}
