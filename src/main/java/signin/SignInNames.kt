package signin

import android.content.Context
import app.auth.EncryptedSessionStore
import app.auth.ParsedAuthLink
import app.auth.SessionHolder
import app.join.InviteKind
import app.join.JoinViewModel
import app.join.SignInUiState
import com.pritabex.app.data.model.EmailVerifyDevice
import com.pritabex.app.data.model.EmailVerifyRequest
import kotlinx.coroutines.flow.StateFlow

/*
 * The sign-in and join view models under the names the first commit's merged lambdas (AppTaskLambda
 * kinds 8-10) use for them and their members.
 */
typealias SignInViewModel = app.join.SignInViewModel

typealias JoinUiState = app.join.JoinUiState

val SignInViewModel.sessionStore: EncryptedSessionStore get() = tokenStore

val SignInViewModel.context: Context get() = appContext

/** The auth link whose sign-in was started, and its operation. */
val SignInViewModel.activeLink: ParsedAuthLink? get() = pendingCallback

val SignInViewModel.activeAttempt: SessionHolder? get() = linkSession

/** A verification is under way. */
val SignInViewModel.verifying: StateFlow<Boolean> get() = busy

/** The link of the verification under way, and its operation. */
val SignInViewModel.retryLink: ParsedAuthLink? get() = retryCallback

val SignInViewModel.retryAttempt: SessionHolder? get() = attemptSession

fun SignInViewModel.cancelPending() = cancelSignIn()

fun SignInViewModel.resetError() = clearErrors()

fun SignInViewModel.loadKeyPair(): Result<Pair<String, String>> = createDeviceKey()

fun SignInViewModel.verifyEmail(request: EmailVerifyRequest, link: ParsedAuthLink?, keyPair: Pair<String, String>) =
    verify(request, link, keyPair)

fun SignInViewModel.deviceName(): EmailVerifyDevice = buildDeviceInfo()

/** The form asks for the account e-mail to go with a code from another device. */
val SignInUiState.awaitingEmail: Boolean get() = codeFromAnotherDevice

/** The code was taken as sent. */
val SignInUiState.codeAccepted: Boolean get() = codeSent

/** A code from another device: the code counts as sent and the form asks for the account e-mail. */
fun SignInUiState.copy(code: String, awaitingEmail: Boolean, status: String?, error: String?, attemptEnded: Boolean) =
    copy(code = code, codeSent = awaitingEmail, codeFromAnotherDevice = awaitingEmail, status = status, error = error, attemptEnded = attemptEnded)

val JoinViewModel.sessionStore: EncryptedSessionStore get() = tokenStore

val JoinUiState.link: String get() = inviteLink

/** What the opened invite was resolved to. */
val JoinUiState.invitePreview: InviteKind? get() = inviteKind

fun JoinUiState.copy(error: String?, invitePreview: InviteKind?) = copy(error = error, inviteKind = invitePreview)

/**
 * Another link: its invite details go. The state keeps no server or inviter name; the kind, the
 * approval wait and its status and fingerprint are the details it keeps.
 */
fun JoinUiState.copy(
    link: String,
    error: String?,
    serverName: String?,
    inviterName: String?,
    invitePreview: InviteKind?,
    joined: Boolean,
    notice: String?,
    detail: String?,
) = copy(
    inviteLink = link,
    error = error,
    inviteKind = invitePreview,
    isResolvingInviteKind = false,
    waitingForDeviceApproval = joined,
    approvalStatus = notice,
    pairingFingerprint = detail,
)

fun JoinUiState.copy(joining: Boolean) = copy(isLoading = joining)
