package app.join

import app.auth.EncryptedSessionStore
import kotlinx.coroutines.flow.MutableStateFlow

/** The guard [GuardedAction] runs before a submission: kind 2 asks whether the server link is allowed. */
class SignInCheck(private val viewModel: SignInViewModel, private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean = viewModel.isServerAllowed()
}

/** The store whose lock the sign-in checks run under. */
val SignInViewModel.runner: EncryptedSessionStore get() = tokenStore

fun <T> EncryptedSessionStore.execute(action: () -> T): T = runLocked(action)

/** The sign-in state that a blocked submission resets. */
val SignInViewModel.request: MutableStateFlow<SignInUiState> get() = _uiState
