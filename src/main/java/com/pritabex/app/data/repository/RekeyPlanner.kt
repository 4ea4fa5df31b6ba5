package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactKeyRepairIntent

/** The first commit's name for what a prepared key-set repair does next ([RepairAction]). */
typealias RekeyAction = RepairAction

/** Plans a key-set repair against what the relay holds now, by [ParticipantIds.repairActionFor]. */
object RekeyPlanner {
    fun plan(
        state: String?,
        directoryRevision: Long?,
        grantEpoch: Long?,
        matchesCurrent: Boolean,
        repairIntent: ContactKeyRepairIntent,
    ): RekeyAction = ParticipantIds.repairActionFor(state, directoryRevision, grantEpoch, matchesCurrent, repairIntent)
}
