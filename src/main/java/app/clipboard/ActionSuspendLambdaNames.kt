package app.clipboard

import app.join.JoinUiState
import app.join.JoinViewModel
import app.join.SignInViewModel
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.SecureShareImportStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

// The names ActionSuspendLambda's cases read, over the view models' and stores' own members.

/** Set once the join has completed (the join screen's signing-in flag); case 5 takes it back once. */
internal val JoinViewModel.sessionActive: MutableStateFlow<Boolean> get() = _isSigningIn

/** The sign-in the join runs a bare invite code through. */
internal val JoinViewModel.client: SignInViewModel get() = signIn

/** Cancels the sign-in under way, if any. */
internal fun SignInViewModel.stop() = cancelSignIn()

/** The approval poll under way. */
internal var JoinViewModel.job: Job?
    get() = joinJob
    set(value) {
        joinJob = value
    }

internal var JoinViewModel.isJoining: Boolean
    get() = isWaitingForApproval
    set(value) {
        isWaitingForApproval = value
    }

/** What a reset join form keeps: the device name ([JoinUiState]'s one-argument constructor). */
internal val JoinUiState.history: String get() = deviceName

/** Drops a secure-share import's files, the step `FilesViewModel.discardSecureShareImport` runs first. */
internal fun SecureShareImportStore.save(metadata: SecureShareImportMetadata) = removeExistingImport(metadata)
