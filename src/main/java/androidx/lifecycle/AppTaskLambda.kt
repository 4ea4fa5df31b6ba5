/*
 * Runs one of eleven small coroutine bodies, chosen by the integer kind [b]. They cover
 * account-key claiming, work enqueueing, sync status lookup, notification-driven refreshes, invite
 * and sign-in link handling, code entry and startup state publishing. A caller builds an instance
 * with a captured value and a target. invoke then calls create to make a fresh copy bound to the
 * completion, and runs invokeSuspend on that copy with a successful Unit result. Fields [c] and
 * [d] hold each body's inputs. Only kind 6 can suspend, and it uses the private loading flag to
 * tell its first entry from its resumption.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package androidx.lifecycle

import android.content.Context
import android.net.Uri
import auth.AccountIdentity
import auth.InviteLinks
import auth.ServerUrls
import auth.SignInLink
import app.auth.StartupSnapshot
import clipboard.ClipboardViewModel
import com.pritabex.app.MainActivity
import com.pritabex.app.data.model.EmailVerifyRequest
import com.pritabex.app.data.repository.AccountRepository
import files.FilesViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import signin.JoinUiState
import app.join.JoinViewModel
import app.join.SignInUiState
import signin.SignInViewModel
import tasks.JoinLinkTask
import tasks.NotificationRoute
import tasks.SyncStatus
import tasks.WorkQueue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import app.auth.loggedIn
import app.coroutines.updateState
import auth.*
import clipboard.refresh
import com.pritabex.app.data.repository.preferences
import com.pritabex.app.data.repository.sessionStore
import files.reload
import signin.*

/** Several suspend tasks in one class; [b] selects which body runs. */
internal class q_2 : SuspendLambda, Function2<Any?, Any?, Any?> {
    // Selects the body to run; create turns any value outside 2 to 11 into kind 12.
    @JvmField
    val b: Int

    // First input: a captured value for most kinds, but for kinds 4, 6 and 12 create sets it
    // afterwards to the invoke argument, which is why it is mutable.
    @JvmField
    var c: Any? = null

    // Second input: the target the body acts on, fixed at construction.
    @JvmField
    val d: Any?

    private var loading = false

    // Used when a body needs both a captured value and a target; the arity 2 passed up matches the
    // two-argument invoke.
    constructor(captured: Any?, target: Any?, continuation: Continuation<*>?, kind: Int) :
        super(2, continuation as Continuation<Any?>?) {
        b = kind
        c = captured
        d = target
    }

    // Leaves [c] null so that create can fill it with the invoke argument.
    constructor(target: Any?, continuation: Continuation<*>?, kind: Int) :
        super(2, continuation as Continuation<Any?>?) {
        b = kind
        d = target
    }

    // Returns a new instance carrying the same inputs, so each invoke runs on its own state,
    // including its own loading flag. The casts throw at once if [c] or [d] holds the wrong type
    // for the kind.
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val task = when (b) {
            2 -> q_2(c as AccountRepository, d as AccountIdentity, completion, 2)
            3 -> q_2(c as WorkQueue, d as List<*>, completion, 3)
            4 -> {
                val task = q_2(d as Context, completion, 4)
                // Kind 4 stores the scope in c, though its body reads only d.
                task.c = value
                task
            }
            5 -> q_2(c as NotificationRoute?, d as ClipboardViewModel, completion, 5)
            6 -> {
                val task = q_2(d as ClipboardViewModel, completion, 6)
                task.c = value
                task
            }
            7 -> q_2(c as NotificationRoute?, d as FilesViewModel, completion, 7)
            8 -> q_2(c as Uri?, d as JoinViewModel, completion, 8)
            9 -> q_2(c as SignInLink?, d as SignInViewModel, completion, 9)
            10 -> q_2(c as String?, d as SignInViewModel, completion, 10)
            11 -> q_2(c as MainActivity, d as StartupSnapshot, completion, 11)
            else -> {
                // Any kind not listed above becomes kind 12, whose body reads the string passed to
                // invoke from c.
                val task = q_2(d as MainActivity, completion, 12)
                task.c = value
                task
            }
        }
        return task as Continuation<Unit>
    }

    // Every branch takes the same steps; only the else branch casts the first argument to String
    // rather than CoroutineScope, matching the notice that kind 12 reads.
    override fun invoke(argument: Any?, completion: Any?): Any? = when (b) {
        2 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        3 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        4 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        5 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        6 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        7 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        8 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        9 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        10 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        11 -> (create(argument as CoroutineScope, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
        else -> (create(argument as String, completion as Continuation<*>) as q_2).invokeSuspend(Result.success(Unit))
    }

    // Every body first calls result.getOrThrow, so a failure delivered on entry is rethrown.
    // Results are a Boolean for kind 2, a SyncStatus for kind 4, the loaded list or
    // COROUTINE_SUSPENDED for kind 6, and Unit otherwise.
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (b) {
            2 -> {
                result.getOrThrow()
                val store = (c as AccountRepository).sessionStore
                val identity = d as AccountIdentity
                // Stays true only if the identity matches before and after the commit and the
                // stored owner reads back as this account. For example, stored owner x and
                // identity y clears x's keys, writes y, and returns true once the commit succeeds
                // and y reads back.
                var claimed = true
                // Claims the account key for this identity; other owners' keys are cleared first.
                synchronized(store.lock) {
                    if (store.currentIdentity() == identity) {
                        val editor = store.preferences().edit()
                        if (store.preferences().getString("account_key_owner", null) != identity.accountId) {
                            // The clearing goes through the same editor whose commit below also
                            // writes the new owner.
                            store.clearAccountKeys(editor)
                        }
                        // The read-back after the commit makes the result false if the identity or
                        // the stored owner no longer match, not only when the commit itself fails.
                        if (!editor.putString("account_key_owner", identity.accountId).commit() ||
                            (store.currentIdentity() != identity ||
                                store.preferences().getString("account_key_owner", null) != identity.accountId)
                        ) {
                            claimed = false
                        }
                    } else {
                        claimed = false
                    }
                }
                return claimed
            }
            3 -> {
                result.getOrThrow()
                (c as WorkQueue).enqueue(d as List<WorkRequest>)
                return Unit
            }
            4 -> {
                result.getOrThrow()
                val context = d as Context
                // Any failure while getting the manager, or in the blocking get on the unique work
                // query, becomes an empty list, which ends in NOT_SCHEDULED.
                val works = runCatching {
                    val workManager = WorkManager.getInstance(context)
                    workManager.getWorkInfosForUniqueWork("pritabex_sync").get()
                }.getOrDefault(emptyList())
                // A running work takes precedence; otherwise any work whose state is not finished counts
                // as SCHEDULED.
                if (works.any { (it as WorkInfo).state == WorkInfo.State.RUNNING }) {
                    return SyncStatus.RUNNING
                }
                if (works.any { !(it as WorkInfo).state.isFinished }) {
                    // Any unfinished work returns ACTIVE here. For example, states SUCCEEDED and
                    // ENQUEUED have no RUNNING match, but ENQUEUED is unfinished, so the result is
                    // ACTIVE.
                    return SyncStatus.ACTIVE
                }
                // Reached when the list is empty or every work is finished.
                return SyncStatus.NOT_SCHEDULED
            }
            5 -> {
                result.getOrThrow()
                // A null route, or any other destination, leaves the clipboard untouched.
                val route = c as NotificationRoute?
                if (route?.destination == "clipboard") {
                    (d as ClipboardViewModel).refresh()
                }
                return Unit
            }
            6 -> {
                val viewModel = d as ClipboardViewModel
                val loaded: Result<Any?>
                // On first entry the loading flag records that the load has started, so a later
                // resumption goes straight to the result.
                if (!loading) {
                    result.getOrThrow()
                    loading = true
                    // The load runs with this object as its continuation. If it suspends,
                    // resumption calls invokeSuspend again with the events or the failure as
                    // result, and now takes the else branch. A synchronous throw is captured by
                    // runCatching.
                    loaded = runCatching {
                        (suspend { viewModel.repository.loadRecentEvents().events }).startCoroutineUninterceptedOrReturn(this)
                    }
                    if (loaded.getOrNull() === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                } else {
                    loaded = result
                }
                val error = loaded.exceptionOrNull()
                // Cancellation is rethrown so the calling scope sees it; any other failure becomes
                // an empty list.
                if (error is CancellationException) throw error
                return loaded.getOrDefault(emptyList<Any?>())
            }
            7 -> {
                result.getOrThrow()
                // Only the files destination triggers reload(false); a null route does nothing.
                val route = c as NotificationRoute?
                if (route?.destination == "files") {
                    (d as FilesViewModel).reload(false)
                }
                return Unit
            }
            8 -> {
                result.getOrThrow()
                // A null uri, or one that parseInvite rejects, ends the task with no state change.
                val uri = c as Uri?
                if (uri != null) {
                    val viewModel = d as JoinViewModel
                    val uiState = viewModel.uiState
                    val sessionStore = viewModel.sessionStore
                    val invite = InviteLinks.parseInvite(uri)
                    if (invite != null) {
                        val linkServer = InviteLinks.serverUrlFromLink(uri.toString())
                        val savedServer = sessionStore.serverUrl
                        // The link's own server wins, then the saved one, then a fixed default;
                        // the first two are normalized before use.
                        val serverUrl = ServerUrls.normalize(linkServer)
                            ?: ServerUrls.normalize(savedServer)
                            ?: "https://service.example"
                        // A different link drops the pending sign-in and any running join.
                        if ((uiState.value as JoinUiState).link != uri.toString()) {
                            // Reached only when the link differs from the one in state. The
                            // running join is cancelled and cleared so it does not keep working
                            // for the old link.
                            sessionStore.clearPendingDeviceLink()
                            viewModel.joinJob?.cancel(null)
                            viewModel.joinJob = null
                            viewModel.linkChanged = true
                        }
                        // Read again after the cleanup. The same link keeps its preview and only
                        // drops the error, while a new link resets every link-derived field,
                        // including joined.
                        val current = uiState.value as JoinUiState
                        val link = uri.toString()
                        (uiState as MutableStateFlow<JoinUiState>).updateState(
                            null,
                            if (current.link == link) {
                                current.copy(error = null, invitePreview = current.invitePreview)
                            } else {
                                current.copy(
                                    link = link,
                                    error = null,
                                    serverName = null,
                                    inviterName = null,
                                    invitePreview = null,
                                    joined = false,
                                    notice = null,
                                    detail = null,
                                )
                            },
                        )
                        (uiState as MutableStateFlow<JoinUiState>).updateState(null, (uiState.value as JoinUiState).copy(joining = true))
                        // A fresh operation token is taken here; JoinLinkTask receives it along
                        // with the resolved server, the invite and the uri.
                        val attempt = sessionStore.beginOperation()
                        viewModel.viewModelScope.launch(block = JoinLinkTask(viewModel, serverUrl, attempt, invite, uri))
                    }
                }
                return Unit
            }
            9 -> {
                result.getOrThrow()
                val link = c as SignInLink?
                if (link != null) {
                    val viewModel = d as SignInViewModel
                    val sessionStore = viewModel.sessionStore
                    // Skip links that already have a live attempt.
                    if ((!(viewModel.uiState.value as SignInUiState).awaitingEmail || viewModel.activeLink != link ||
                            viewModel.activeAttempt.let { it == null || !sessionStore.isOperationCurrent(it) }) &&
                        (!(viewModel.verifying.value as Boolean) || viewModel.retryLink != link ||
                            viewModel.retryAttempt.let { it == null || !sessionStore.isOperationCurrent(it) })
                    ) {
                        // Getting here means neither an awaiting-email attempt nor a verifying
                        // retry for this same link still has a current operation; either one being
                        // live skips the link.
                        viewModel.cancelPending()
                        viewModel.resetError()
                        // Trailing slashes are trimmed and a blank result stays null. For example,
                        // host/ gives host, while /// trims to an empty string and leaves null.
                        // The value overwrites any earlier serverUrl.
                        var serverUrl: String? = null
                        val linkServer = link.serverUrl
                        if (linkServer != null) {
                            val trimmed = linkServer.trimEnd('/')
                            if (!trimmed.isBlank()) {
                                serverUrl = trimmed
                            }
                        }
                        viewModel.serverUrl = serverUrl
                        val keys = viewModel.loadKeyPair()
                        // If the key load fails, nothing more happens: pending work is already
                        // cancelled and the error reset, but no verify request is sent.
                        if (keys.exceptionOrNull() == null) {
                            val pair = keys.getOrThrow()
                            viewModel.verifyEmail(
                                EmailVerifyRequest(
                                    challengeId = link.challengeId,
                                    token = link.token,
                                    deviceName = viewModel.deviceName(),
                                ),
                                link,
                                pair,
                            )
                        }
                    }
                }
                return Unit
            }
            10 -> {
                result.getOrThrow()
                val code = c as String?
                if (code != null && !code.isBlank()) {
                    val viewModel = d as SignInViewModel
                    // Same value as code, read again as non-null.
                    val enteredCode = c as String
                    val uiState = viewModel.uiState
                    // Skips only when the same code is already accepted; a new code, or the same
                    // code not yet accepted, restarts the flow.
                    if ((uiState.value as SignInUiState).code != enteredCode ||
                        !(uiState.value as SignInUiState).codeAccepted
                    ) {
                        viewModel.cancelPending()
                        // Pending work and any pending device link are dropped before the state
                        // moves to awaiting email.
                        viewModel.sessionStore.clearPendingDeviceLink()
                        (uiState as MutableStateFlow<SignInUiState>).updateState(
                            null,
                            (uiState.value as SignInUiState).copy(
                                code = enteredCode,
                                awaitingEmail = true,
                                status = viewModel.context.getString(com.pritabex.app.R.string.signin_status_enter_account_email),
                                error = null,
                                attemptEnded = false,
                            ),
                        )
                    }
                }
                return Unit
            }
            11 -> {
                result.getOrThrow()
                val activity = c as MainActivity
                val state = activity.startupSnapshot
                val snapshot = d as StartupSnapshot
                // The snapshot, its notice and its loggedIn flag are published before background
                // work is scheduled from that same flag.
                state.value = snapshot
                activity.sessionNotice.value = snapshot.notice
                val loginState = activity.startupLoginState
                (loginState as MutableStateFlow<Any?>).value = snapshot.loggedIn
                activity.scheduleBackgroundWorkIfLoggedIn(snapshot.loggedIn)
                return Unit
            }
            else -> {
                result.getOrThrow()
                // The string passed to invoke, placed in c by create.
                val notice = c as String?
                val activity = d as MainActivity
                // Kind 12 sets only the notice and a false login state; the startup snapshot is
                // left as it was.
                activity.sessionNotice.value = notice
                val loginState = activity.startupLoginState
                (loginState as MutableStateFlow<Any?>).value = false
                return Unit
            }
        }
    }
}
