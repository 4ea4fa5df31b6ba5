/*
 * Bundles many unrelated suspend bodies into one two-argument suspend lambda class, where caseId
 * picks the body that runs. The constructors and create copy references into the generic slots
 * receiver, element, extra and captured. invoke builds a fresh instance through create and starts
 * it, then invokeSuspend hands control to runCase, which casts the slots back to the types each
 * case expects. The cases cover clipboard fetch, capture and send, incoming file resolution and
 * import, outbox writes, join cancellation, membership acceptance, profile loading and snackbars.
 * Most clipboard cases re-check the active session after each suspension, so results for a
 * switched account are dropped or rejected.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "ClassName")

package androidx.lifecycle

import android.content.ClipData
import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import auth.AuthContext
import app.auth.AuthSessionSnapshot
import auth.ClipCapture
import auth.ClipCaptureResult
import app.auth.ClipMismatchException
import app.auth.ErrorMessages
import auth.RawClipCapture
import app.auth.Account
import app.auth.toSessionKey
import capture.CapturedClip
import clipboard.CaptureClipTask
import clipboard.ClipboardUiState
import clipboard.ClipboardViewModel
import clipboard.HandleRefreshTask
import clipboard.PendingOffer
import com.pritabex.app.R
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.model.CancelDeviceJoinRequest
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.ClipboardSender
import com.pritabex.app.data.repository.E2eIdentity
import com.pritabex.app.data.repository.FileRepository
import com.pritabex.app.data.repository.FolderTask
import com.pritabex.app.data.repository.InboxSyncAction
import com.pritabex.app.data.repository.ManualTransferE2eRepository
import com.pritabex.app.data.repository.OutboxListener
import com.pritabex.app.data.repository.OutboxProgressCallback
import com.pritabex.app.data.repository.OutboxStore
import com.pritabex.app.data.repository.OutboxUploadTask
import com.pritabex.app.data.repository.ProfileRepository
import com.pritabex.app.data.repository.RefreshRequest
import com.pritabex.app.data.repository.SendClipTask
import com.pritabex.app.data.repository.SendFailure
import com.pritabex.app.data.repository.SendResult
import files.DevEntry
import app.ui.files.FilesCallback
import files.FilesViewModel
import files.ImportFileTask
import app.ui.files.JoinInvite
import files.MembershipCallback
import home.HomeViewModel
import app.join.JoinUiState
import app.join.JoinViewModel
import model.Profile
import profile.ProfileLoaded
import profile.ProfileLoader
import profile.ProfileReducer
import profile.ProfileState
import retrofit2.Response
import telemetry.SentryAction
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import app.coroutines.updateState
import app.coroutines.withContextCall
import app.join.apiFactory
import app.join.complete
import app.join.context
import app.join.copy
import app.join.isActive
import app.join.issuer
import app.join.operations
import app.ui.files.auth
import app.ui.files.begin
import app.ui.files.find
import app.ui.files.finish
import app.ui.files.id
import app.ui.files.operations
import auth.snapshot
import com.pritabex.app.data.repository.downloadFile
import com.pritabex.app.data.repository.resolveIncomingFile
import files.runSuspend
import files.runWithLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import clipboard.context
import clipboard.copy
import clipboard.isActiveSession
import clipboard.sessionStore
import clipboard.updateState
import com.pritabex.app.data.repository.loadE2eState
import com.pritabex.app.data.repository.loadLifetimeState
import com.pritabex.app.data.repository.runLocked
import app.clipboard.AccountPresentation
import clipboard.clipboardSender
import clipboard.newOfferId
import clipboard.onOfferPrepared
import clipboard.sendInline
import clipboard.sendRaw
import clipboard.setPendingOffer

/**
 * Arity 2 in each super call matches Function2: the first invoke argument reaches receiver only
 * for cases 2, 3 and 4, and the second argument is the caller's continuation.
 */
internal class k0_2 : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resume point: 0 before the case body starts, and 1 once runCase has been launched and its
     * result is awaited.
     */
    @JvmField
    var label = 0

    /**
     * Selects the body in runCase and the copying rule in create; valid values are 2, 3, 4, 6 and
     * 9 through 17, and any other value throws IllegalStateException in both places.
     */
    @JvmField
    val caseId: Int

    /**
     * Set exactly once by every constructor, so create can pass it unchanged to the new instance.
     */
    @JvmField
    val captured: Any?

    @JvmField
    var extra: Any? = null

    /**
     * For cases 2, 3 and 4 this is filled from the first invoke argument in create rather than by
     * a constructor.
     */
    @JvmField
    var receiver: Any? = null

    /**
     * Holds the per-case primary input, such as the session account, the invite or the Compose
     * State that is read.
     */
    @JvmField
    var element: Any? = null

    /**
     * Used for case 9 only: the view model goes in extra and the refresh request in captured,
     * leaving receiver and element null.
     */
    constructor(viewModel: ClipboardViewModel, request: RefreshRequest, continuation: Continuation<Any?>?) : super(2, continuation) {
        caseId = 9
        extra = viewModel
        captured = request
    }

    /**
     * Used for case 13 only: the loader sits in captured and the other slots stay null.
     */
    constructor(loader: ProfileLoader, continuation: Continuation<Any?>?) : super(2, continuation) {
        caseId = 13
        captured = loader
    }

    /**
     * Four-slot form used by create for cases 6, 10 to 12 and 15 to 17, which read receiver
     * directly.
     */
    constructor(
        receiver: Any?,
        element: Any?,
        extra: Any?,
        captured: Any?,
        continuation: Continuation<Any?>?,
        caseId: Int,
    ) : super(2, continuation) {
        this.caseId = caseId
        this.receiver = receiver
        this.element = element
        this.extra = extra
        this.captured = captured
    }

    /**
     * Leaves receiver null; cases 2 to 4 set it right after construction, and case 14 never reads
     * it.
     */
    constructor(
        element: Any?,
        extra: Any?,
        captured: Any?,
        continuation: Continuation<Any?>?,
        caseId: Int,
    ) : super(2, continuation) {
        this.caseId = caseId
        this.element = element
        this.extra = extra
        this.captured = captured
    }

    /**
     * If runCase finishes without suspending, its value is returned at once with label already 1.
     * Otherwise the suspension marker propagates, and the later resume lands in branch 1.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        when (label) {
            0 -> {
                // Rethrows a failure delivered to the first step, so the case body never starts
                // after an exception.
                result.getOrThrow()
                label = 1
                // The case body runs as a nested coroutine that resumes this lambda once it completes.
                return this::runCase.startCoroutineUninterceptedOrReturn(this)
            }
            // Unwraps the nested body's outcome, rethrowing its exception to this lambda's caller.
            1 -> return result.getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }

    private suspend fun runCase(): Any? {
        when (caseId) {
            // Rejects the fetch when an expected account was supplied and differs from the
            // session; a null expected account skips the check. captured is an optional Long
            // passed straight to fetchLatest.
            2 -> {
                val session = receiver as Account
                val expected = element as Account?
                if (expected != null && session != expected) throw ClipMismatchException()
                return (extra as ClipboardRepository).fetchLatest(session, captured as Long?)
            }
            3 -> {
                // The session account must equal the key derived from the snapshot or
                // ClipMismatchException is thrown. The snapshot itself, not the account, goes to
                // resolveIncomingFile.
                val key = element as AuthSessionSnapshot
                if ((receiver as Account) != key.toSessionKey()) throw ClipMismatchException()
                return (extra as FileRepository).resolveIncomingFile(captured as String, key)
            }
            4 -> {
                // Returns the count reported by OutboxStore.write for the manual-outbox folder
                // under the app's files directory; for example, a three-item batch whose write
                // throws returns 3.
                val items = element as List<*>
                val repository = extra as BatchRepository
                val listener = captured as OutboxListener
                val written = runCatching {
                    val dir = File(repository.context.filesDir, "manual-outbox")
                    (OutboxStore.write(
                        dir,
                        items,
                        OutboxProgressCallback(repository, listener, 5),
                        OutboxUploadTask(repository, null, 3)
                    ) as Number).toInt()
                }
                // A failed write reports the whole batch as pending.
                return written.getOrDefault(items.size)
            }
            6 -> {
                // The cancel call is a suspend function held in receiver. Its token is element
                // with every hyphen removed, so "ab-12-cd" becomes "ab12cd", while extra and
                // captured fill the request body.
                val cancel = receiver as suspend (String, CancelDeviceJoinRequest) -> Any?
                val token = (element as String).replace("-", "")
                val cancelBody = CancelDeviceJoinRequest(extra as String, captured as String)
                return cancel(token, cancelBody)
            }
            // Runs the refresh on the IO dispatcher first and does not use its result. It then
            // loads history only if a current identity exists and is still the active session.
            9 -> {
                val viewModel = extra as ClipboardViewModel
                suspendCoroutineUninterceptedOrReturn<Any?> {
                    withContextCall(Dispatchers.IO, HandleRefreshTask(viewModel, captured as RefreshRequest, null, 0), it)
                }
                val session = viewModel.sessionStore.currentIdentity() ?: return Unit
                if (!viewModel.isActiveSession(session)) return Unit
                val history = suspendCoroutineUninterceptedOrReturn<Any?> {
                    withContextCall(Dispatchers.IO, q_2(viewModel, null, 6), it)
                }
                // Checked again because the history load suspended, so a session switch in the
                // meantime drops the history instead of showing another account's entries.
                if (!viewModel.isActiveSession(session)) return Unit
                val state = viewModel.uiState.value as ClipboardUiState
                viewModel.updateState(state.copy(history = history as List<Nothing>))
                return Unit
            }
            10 -> return captureClipboard()
            // Returns SendFailure with code session_changed instead of sending when the session is
            // no longer active. Otherwise the send runs on IO and its SendResult is returned.
            11 -> {
                val session = element as Account
                val viewModel = receiver as ClipboardViewModel
                if (!viewModel.isActiveSession(session)) {
                    return SendFailure("session_changed", false)
                }
                val sender: ClipboardSender = viewModel.clipboardSender
                val clip = extra as CapturedClip
                val text = captured as String
                return suspendCoroutineUninterceptedOrReturn<Any?> {
                    withContextCall(Dispatchers.IO, SendClipTask(sender, session, text, clip, null), it)
                } as SendResult
            }
            // The text comes from applying the function currently held in a Compose State to
            // extra. With Indefinite duration, showSnackbar suspends until the snackbar is
            // dismissed or its action is chosen, and that result is returned.
            12 -> {
                val hostState = receiver as SnackbarHostState
                val message = ((element as State<*>).value as (Any?) -> String)(extra)
                return hostState.showSnackbar(message, captured as String?, duration = SnackbarDuration.Indefinite)
            }
            // Reads the state before the repository calls, so the reducer applies ProfileLoaded to
            // the value seen at the start. A missing user id yields a null profile without any
            // load.
            13 -> {
                val loader = captured as ProfileLoader
                val state = loader.state
                val current = state.value as ProfileState
                val repository: ProfileRepository = loader.repository
                val userId = repository.currentUserId()
                val profile = if (userId == null) null else repository.loadProfile(userId)
                state.value = ProfileReducer.reduce(current, ProfileLoaded(profile as Profile?))
                loader.notifyChanged()
                return Unit
            }
            // Does nothing when the State holds null. showSnackbar suspends until the snackbar
            // goes away, so the view model's error is cleared only after it was shown. The cleaned
            // text is preferred, and the raw text is used when cleaning returns null.
            14 -> {
                val message = (element as State<*>).value as String?
                if (message != null) {
                    val hostState = extra as SnackbarHostState
                    val viewModel = captured as HomeViewModel
                    hostState.showSnackbar(ErrorMessages.cleanMessage(message) ?: message)
                    viewModel.errorMessage.value = null
                }
                return Unit
            }
            // The finally block makes runWithLock with callback 14 run whether the folder task
            // completes, throws or is cancelled.
            15 -> {
                val dev = element as DevEntry
                val viewModel = receiver as FilesViewModel
                try {
                    viewModel.runSuspend(dev, FolderTask(viewModel, extra as String, captured as Account, dev, null, 7))
                } finally {
                    viewModel.runWithLock(dev, FilesCallback(viewModel, 14))
                }
                return Unit
            }
            // Begins an operation keyed by the invite's auth, downloads the file, imports it on IO
            // into the given Uri, and finishes with callback 15. A null download returns before
            // finish is reached.
            16 -> {
                val invite = element as JoinInvite
                val auth = invite.auth
                val viewModel = receiver as FilesViewModel
                val operations = viewModel.operations
                try {
                    operations.begin(auth)
                    val file = viewModel.fileRepository.downloadFile(invite.id, auth) ?: return Unit
                    val importTask = ImportFileTask(viewModel, invite, extra as Context, captured as Uri, file, null, 0)
                    suspendCoroutineUninterceptedOrReturn<Any?> { withContextCall(Dispatchers.IO, importTask, it) }
                    operations.finish(auth, FilesCallback(viewModel, 15))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (operations.find(auth) != null) {
                        io.sentry.Sentry.withScope(SentryAction(3))
                        operations.finish(auth, FilesCallback(viewModel, 16))
                    }
                }
                return Unit
            }
            // A snapshot without an issuer fails with IOException auth_relay_required and takes
            // the same path as a network error. The response, whether successful or not, is handed
            // to complete through MembershipCallback.
            17 -> {
                val context = receiver as AuthContext
                val viewModel = element as JoinViewModel
                val operations = viewModel.operations
                try {
                    val snapshot = context.snapshot
                    val factory: IssuerBoundApiFactory = viewModel.apiFactory
                    val issuer = snapshot.issuer ?: throw IOException("auth_relay_required")
                    val api: PritaBexApi = factory.create(issuer, snapshot, true, context)
                    val response: Response<*> = api.acceptFolderMembership(extra as String, captured as String)
                    operations.complete(context, MembershipCallback(2, response, viewModel))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // When the operation is no longer active the failure is dropped without
                    // touching the UI. Otherwise the status message becomes the activation-waiting
                    // text.
                    if (!operations.isActive(context)) return Unit
                    val uiState = viewModel.uiState
                    val updated = (uiState.value as JoinUiState).copy(
                        statusMessage = viewModel.context.getString(R.string.join_err_activation_waiting)
                    )
                    (uiState as MutableStateFlow<JoinUiState>).updateState(null, updated)
                }
                return Unit
            }
            else -> throw IllegalStateException("k0_2 has no case $caseId")
        }
    }

    /**
     * Reads the clipboard on IO and routes the outcome: raw data is sent raw, small non-sensitive
     * clips are sent inline, and large or sensitive clips become a pending offer with a fresh
     * offer id.
     */
    private suspend fun captureClipboard(): Any? {
        val clip = captured as ClipData?
        val session = element as Account
        val viewModel = receiver as ClipboardViewModel
        try {
            // This early return still passes through the finally block below.
            if (!viewModel.isActiveSession(session)) return Unit
            val result = suspendCoroutineUninterceptedOrReturn<Any?> {
                withContextCall(Dispatchers.IO, CaptureClipTask(extra as Context, clip, null, 1), it)
            } as Result<Any?>
            val stillActive = viewModel.isActiveSession(session)
            val uiState = viewModel.uiState
            if (!stillActive) {
                // The session changed while capturing, so the captured data is released unused.
                val capture = result.getOrNull()
                (capture as? RawClipCapture)?.let { it.data.close() }
                (capture as? ClipCapture)?.clip?.close()
                return Unit
            }
            val failure = result.exceptionOrNull()
            if (failure == null) {
                when (val capture = result.getOrNull() as ClipCaptureResult) {
                    is RawClipCapture -> viewModel.sendRaw(capture.data)
                    is ClipCapture -> {
                        // Inline sending needs both conditions. use closes the clip after its
                        // payload is sent, even if sending throws.
                        if (!capture.clip.isLarge() && !capture.isSensitive) {
                            capture.clip.use { viewModel.sendInline(it.payload) }
                        } else {
                            // Records the session together with the UI state at this moment. It
                            // then stores a new offer id before onOfferPrepared runs and copies
                            // the sensitivity flag into the UI state.
                            viewModel.pendingSession = AccountPresentation(session, uiState.value as ClipboardUiState)
                            viewModel.setPendingOffer(PendingOffer(capture.clip))
                            val offerId = ClipboardViewModel.newOfferId()
                            viewModel.offerId = offerId
                            viewModel.onOfferPrepared()
                            viewModel.updateState(
                                (uiState.value as ClipboardUiState).copy(isSensitive = capture.isSensitive)
                            )
                        }
                    }
                }
            } else {
                // A null clip or one with zero items counts as empty; it is shown with the
                // localized text and not reported. Any other capture failure is reported and shown
                // with the fixed English text.
                val nothingToSend = clip == null || clip.itemCount == 0
                val message = if (nothingToSend) {
                    viewModel.context.getString(R.string.clipboard_nothing_to_send)
                } else {
                    "Clipboard format could not be captured safely. Copy a supported selection and try again. [clipboard_capture_failed]"
                }
                if (!nothingToSend) {
                    try {
                        io.sentry.Sentry.withScope(com.google.firebase.messaging.DispatchWrapper(4, failure, null))
                    } catch (e: Exception) {
                        // Reporting is best effort.
                    }
                }
                // The same message goes both to showError and into the UI state's errorMessage.
                viewModel.showError(message)
                viewModel.updateState((uiState.value as ClipboardUiState).copy(errorMessage = message))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions raised outside the capture result, such as failures while sending, set
            // both status and error to the read-failed text, but only for a still-active session.
            val stillActive = viewModel.isActiveSession(session)
            val uiState = viewModel.uiState
            if (stillActive) {
                viewModel.updateState(
                    (uiState.value as ClipboardUiState).copy(
                        statusMessage = "Could not read the clipboard. Copy the item again and retry. [clipboard_read_failed]",
                        errorMessage = "Could not read the clipboard. Copy the item again and retry. [clipboard_read_failed]",
                    )
                )
            }
        } finally {
            // Runs on every exit, including early returns and cancellation. It clears isCapturing
            // only while the same session is active, so another account's state stays untouched.
            if (viewModel.isActiveSession(session)) {
                viewModel.updateState((viewModel.uiState.value as ClipboardUiState).copy(isCapturing = false))
            }
        }
        return Unit
    }

    /**
     * Builds a fresh instance carrying the same slots. value, the first invoke argument, is kept
     * only by cases 2, 3 and 4 as receiver, and cases 9 and 13 go through their dedicated
     * constructors.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val created = when (caseId) {
            2 -> k0_2(element, extra, captured, continuation, 2).also { it.receiver = value }
            3 -> k0_2(element, extra, captured, continuation, 3).also { it.receiver = value }
            4 -> k0_2(element, extra, captured, continuation, 4).also { it.receiver = value }
            6 -> k0_2(receiver, element, extra, captured, continuation, 6)
            9 -> k0_2(extra as ClipboardViewModel, captured as RefreshRequest, continuation)
            10 -> k0_2(receiver, element, extra, captured, continuation, 10)
            11 -> k0_2(receiver, element, extra, captured, continuation, 11)
            12 -> k0_2(receiver, element, extra, captured, continuation, 12)
            13 -> k0_2(captured as ProfileLoader, continuation)
            14 -> k0_2(element, extra, captured, continuation, 14)
            15 -> k0_2(receiver, element, extra, captured, continuation, 15)
            16 -> k0_2(receiver, element, extra, captured, continuation, 16)
            17 -> k0_2(receiver, element, extra, captured, continuation, 17)
            else -> throw IllegalStateException("k0_2 has no case $caseId")
        }
        return created as Continuation<Unit>
    }

    /**
     * Every call starts a new instance at label 0 with a success Unit result, so one captured
     * lambda can be invoked repeatedly. p2 must be the caller's continuation.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p1, p2 as Continuation<*>) as k0_2).invokeSuspend(Result.success(Unit))
}
