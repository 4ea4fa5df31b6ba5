package app.ui.contacts

import app.contacts.ContactsSnapshot
import app.contacts.InviteFailure

/**
 * What the contacts screen shows: [IdleState] (nothing loaded yet), [Content], [ActionFailed],
 * [ErrorWithoutCache], or signed out ([JournalResult], [SignInViewModel]). [StateReducer] moves
 * between them on the [JoinUiState] events of a refresh.
 */
sealed interface ContactsUiState

/** Nothing to show yet: the first load runs without a cached snapshot. */
object IdleState : ContactsUiState

/** The server refused the session (401); the contacts need a new sign-in. */
object JournalResult : ContactsUiState

/** The fetched snapshot belongs to no signed-in account. */
object SignInViewModel : ContactsUiState

/** An event of a contacts refresh, folded into [ContactsUiState] by [StateReducer]. */
sealed interface JoinUiState

/** A refresh started. */
object ContactsEmptyState : JoinUiState

/** The screen's first load started; [snapshot] is the cached one, if any. */
data class ClipboardFlowAction(val snapshot: ContactsSnapshot?) : JoinUiState

/** A refresh ended without a newer snapshot (a newer refresh runs, or the cache was newer). */
object RefreshStopped : JoinUiState

/** A snapshot needs sign-in when the server sent it without revision and time: no account's data. */
fun ContactsSnapshot.needsSignIn(): Boolean = snapshotRevision == 0L && generatedAtUtc.isBlank()

/** The snapshot a state shows, if any. */
val ContactsUiState.shownSnapshot: ContactsSnapshot?
    get() = when (this) {
        is Content -> snapshot
        is ActionFailed -> previousContent
        else -> null
    }

/** The failure a state reports, if any. */
val ContactsUiState.shownFailure: InviteFailure?
    get() = when (this) {
        is ActionFailed -> failure
        is ErrorWithoutCache -> failure
        else -> null
    }
