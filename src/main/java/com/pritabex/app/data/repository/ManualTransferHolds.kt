package com.pritabex.app.data.repository

/**
 * The inbox and outbox refresh holds of a [ClipSyncHost], as [ManualTransferRefreshAction] sets
 * them: [clear] releases the hold that a transfer's id keeps.
 */
class ManualTransferHolds(private val host: ClipSyncHost) {
    fun clear(id: String) {
        // The hold keeps the id in the form ManualTransferRefreshAction stores it.
        val held = RepositoryHelpers.normalizeCategory(id)
        if (host.pausedFlow.value && host.dataFlow.value == held) {
            ManualTransferRefreshAction(true, host, false, id).invoke()
        }
        if (host.eventFlow.value && host.outboxMessageFlow.value == held) {
            ManualTransferRefreshAction(false, host, false, id).invoke()
        }
    }
}
