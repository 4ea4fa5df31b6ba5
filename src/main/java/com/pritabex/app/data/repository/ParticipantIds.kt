package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactKeyRepairIntent
import java.util.UUID

/** What a prepared key-set repair does next, given what the relay holds now. */
enum class RepairAction { ActivatePrepared, ResetCurrent, FirstPublish, PublishRekey, Conflict }

/** The server's own key set as the user confirmed it for a repair; compared whole. */
data class KeySetSnapshot(
    val session: app.auth.Account,
    val participantId: String,
    val directoryRevision: Long,
    val grantEpoch: Long,
    val keySetHash: String,
    val state: String,
)

object ParticipantIds {
    /** The canonical (lower-case) UUID text of [value], or null when it is no UUID. */
    fun normalize(value: String?): String? =
        value?.trim()?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
            ?.takeIf { it.equals(value.trim(), ignoreCase = true) }

    /**
     * Nothing published: a first publish at revision 0, epoch 1. The prepared key already current:
     * activate it. Another key at the intent's revision and epoch: reset it (current) or publish the
     * rekey (rekey_required). A reset one step past the intent: publish. Anything else conflicts.
     */
    fun repairActionFor(
        state: String?,
        revision: Long?,
        epoch: Long?,
        matchesPrepared: Boolean,
        intent: ContactKeyRepairIntent,
    ): RepairAction {
        val expected = revision == intent.expectedDirectoryRevision && epoch == intent.expectedGrantEpoch
        return when {
            state == null ->
                if (intent.expectedDirectoryRevision == 0L && intent.expectedGrantEpoch == 1L) RepairAction.FirstPublish else RepairAction.Conflict
            state == "current" && matchesPrepared -> RepairAction.ActivatePrepared
            state == "current" && expected -> RepairAction.ResetCurrent
            state == "rekey_required" && expected ->
                if (intent.publishExistingRekey) RepairAction.PublishRekey else RepairAction.ResetCurrent
            state == "reset" && revision == intent.expectedDirectoryRevision + 1 && epoch == intent.expectedGrantEpoch + 1 -> RepairAction.PublishRekey
            else -> RepairAction.Conflict
        }
    }
}
