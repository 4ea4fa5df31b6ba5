package app.trust

import app.common.JournalKeys

import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.repository.ClipboardWriter

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

class JournalWriteAction(
    private val journal: ApplyJournalStore,
    private val policy: ContactClipboardApplyJournalEntry,
    private val owner: CoroutineContext,
    private val cache: EncryptedSessionStore,
    private val repository: Account,
    private val keyset: ClipPage,
    private val store: ClipboardWriter,
) : suspend (CoroutineScope) -> Any {
    override suspend fun invoke(scope: CoroutineScope): Any {
        // maxOf keeps updatedAt from moving backward. For example, an entry at 5000 with a clock
        // reading 4000 is stamped 5000.
        val now = journal.applyChange(
            JournalKeys.keyOf(policy),
            policy.entryId,
            ContactClipboardJournalState.WriteStarted,
            maxOf(policy.updatedAt, System.currentTimeMillis()),
        )
        // If WriteStarted was not recorded, nothing has been written yet, and the failure is not
        // retryable.
        val entry = now.findEntry(ContactClipboardJournalState.WriteStarted)
            ?: return ReadinessFailure("journal_unavailable", false)
        val startedAt = entry.updatedAt
        // Set by the apply action once the clipboard write has begun.
        val value = Ref.BooleanRef()
        val clip = try {
            owner.ensureActive()
            cache.withSession(repository, ClipboardApplyAction(0, store, policy, owner, value))
        } catch (failure: Throwable) {
            // Without a started write the entry is returned to the ready state.
            if (!value.element) {
                journal.updateWith(
                    JournalKeys.keyOf(entry),
                    entry.entryId,
                    EntryReadier(maxOf(startedAt, System.currentTimeMillis()), 0),
                ).findEntry(ContactClipboardJournalState.Ready)
            }
            throw failure
        }
        // Once a write has begun, the entry stays in WriteStarted. Otherwise it goes back to
        // Ready, and failing to record that is a failure.
        val ready = value.element || journal.updateWith(
            JournalKeys.keyOf(entry),
            entry.entryId,
            EntryReadier(maxOf(startedAt, System.currentTimeMillis()), 0),
        ).findEntry(ContactClipboardJournalState.Ready) != null
        if (!ready) {
            return ReadinessFailure("journal_unavailable", false)
        }
        // Ordinal 0 maps to code 2 and ordinal 1 to code 1. Every other ordinal ends as a
        // ReadinessFailure, and only write_not_started is retryable.
        val outcomeCode = when (clip.ordinal) {
            0 -> 2
            1 -> 1
            else -> null
        }
        if (outcomeCode == null) {
            return when (clip.ordinal) {
                0, 1 -> error("unreachable")
                2 -> ReadinessFailure("foreground_required", false)
                3 -> ReadinessFailure("write_not_started", true)
                4 -> ReadinessFailure("clipboard_readback_mismatch", false)
                5 -> ReadinessFailure("apply_outcome_unknown", false)
                else -> throw NoWhenBranchMatchedException()
            }
        }
        // A failure to record Applied is swallowed, and the result becomes WriteUnconfirmed.
        val applied = runCatching {
            journal.updateWith(
                JournalKeys.keyOf(entry),
                entry.entryId,
                EntryApplier(outcomeCode, maxOf(entry.updatedAt, System.currentTimeMillis())),
            ).findEntry(ContactClipboardJournalState.Applied)
        }.getOrNull()
        // compareAndSet from null keeps any pending state that is already set. Only the first
        // outcome is kept.
        keyset.pending.compareAndSet(
            null,
            ContactClipboardLockState(outcomeCode, applied != null, false, false),
        )
        return if (applied == null) WriteUnconfirmed(outcomeCode) else WriteSuccess(applied)
    }
}
