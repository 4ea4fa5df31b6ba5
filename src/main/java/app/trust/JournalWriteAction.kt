/*
 * Runs one journaled clipboard write: the entry moves to WriteStarted, the write runs under the
 * session identity check, and then the entry is either put back to Ready or recorded as Applied
 * with an outcome code. ClipboardApplyAction and this method share one Ref.BooleanRef flag, which
 * becomes true when the write may begin. That flag decides whether the entry is reset to Ready
 * after a failure or a non-applied outcome. The first outcome is also stored once in
 * keyset.lockState.
 */
package app.trust

import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.repository.ClipboardWriter

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive

class JournalWriteAction(
    private val journal: ApplyJournalStore,
    private val policy: ContactClipboardApplyJournalEntry,
    private val owner: CoroutineContext,
    private val cache: EncryptedSessionStore,
    private val repository: Account,
    private val keyset: ClipboardPolicy,
    private val store: ClipboardWriter,
) : suspend (CoroutineScope) -> Any {
    override suspend fun invoke(scope: CoroutineScope): Any {
        // Every journal timestamp uses maxOf with the stored time, so time never runs backward:
        // with a stored 1000 ms and a clock reading 900 ms, 1000 is written.
        val now = journal.applyTransition(
            ApplyJournalStore.operationIdOf(policy),
            policy.revision,
            ContactClipboardJournalState.WriteStarted,
            maxOf(policy.updatedAtUnixMs, System.currentTimeMillis()),
        )
        // requireEntry gives null when the transition did not leave the entry in WriteStarted.
        // That case ends as a non-retryable failure.
        val entry = now.requireEntry(ContactClipboardJournalState.WriteStarted)
            ?: return ReadinessFailure("journal_unavailable", false)
        val startedAt = entry.updatedAtUnixMs
        // Stays false until ClipboardApplyAction's second check finds the owner active.
        val value = Ref.BooleanRef()
        val clip = try {
            // A cancelled owner throws here, before the write, so the catch below resets the entry
            // to Ready.
            owner.ensureActive()
            cache.runIfIdentity(repository, ClipboardApplyAction(store, policy, owner, value))
        } catch (failure: Throwable) {
            // Without a started write the entry is returned to the ready state.
            if (!value.element) {
                // The reset's own result is not checked here. The original failure is rethrown
                // either way.
                journal.updateWith(
                    ApplyJournalStore.operationIdOf(entry),
                    entry.revision,
                    EntryReadier(maxOf(startedAt, System.currentTimeMillis())),
                ).requireEntry(ContactClipboardJournalState.Ready)
            }
            throw failure
        }
        // When the write began, the entry stays in WriteStarted and no reset runs. Otherwise the
        // entry must reach Ready for the method to continue.
        val ready = value.element || journal.updateWith(
            ApplyJournalStore.operationIdOf(entry),
            entry.revision,
            EntryReadier(maxOf(startedAt, System.currentTimeMillis())),
        ).requireEntry(ContactClipboardJournalState.Ready) != null
        if (!ready) {
            return ReadinessFailure("journal_unavailable", false)
        }
        // Only ordinals 0 and 1 yield an outcome code, 2 and 1 respectively. Every other ordinal
        // returns a ReadinessFailure below.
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
        // A failure while recording Applied is swallowed: applied becomes null and the caller gets
        // WriteUnconfirmed instead of an exception.
        val applied = runCatching {
            journal.updateWith(
                ApplyJournalStore.operationIdOf(entry),
                entry.revision,
                EntryApplier(outcomeCode, maxOf(entry.updatedAtUnixMs, System.currentTimeMillis())),
            ).requireEntry(ContactClipboardJournalState.Applied)
        }.getOrNull()
        // compareAndSet from null means only the first recorded outcome is kept; later runs leave
        // an existing lock state untouched.
        keyset.lockState.compareAndSet(
            null,
            ContactClipboardLockState(outcomeCode, applied != null, false, false),
        )
        return if (applied == null) WriteUnconfirmed(outcomeCode) else WriteSuccess(applied)
    }
}

/**
 * Runs the clipboard write for one journal entry under the session lock: the entry's apply
 * attempt id is the write's nonce, and [started] is set once the write may begin.
 */
private class ClipboardApplyAction(
    private val store: ClipboardWriter,
    private val entry: ContactClipboardApplyJournalEntry,
    private val owner: CoroutineContext,
    private val started: Ref.BooleanRef,
) : () -> app.auth.ApplyOutcome {
    /**
     * The second lambda both checks activity and stores its answer in started, so the flag
     * reflects the latest such check.
     */
    override fun invoke(): app.auth.ApplyOutcome =
        store(entry.applyAttemptId, { owner.isActive }, { owner.isActive.also { started.element = it } })
}

/** The write step's three ends: Applied recorded, written but not recorded (format), or not applied. */
data class WriteSuccess(val entry: ContactClipboardApplyJournalEntry)

/**
 * format holds the outcome code, 1 or 2, whose Applied record could not be confirmed.
 */
data class WriteUnconfirmed(val format: Int)

/**
 * Within this file only write_not_started is built as retryable.
 */
data class ReadinessFailure(val code: String, val retryable: Boolean)
