/*
 * Guards a sign-in button press. While loading is true, a press does nothing; otherwise
 * SignInCheck decides between marking loading and calling onAllowed, or calling onBlocked.
 */
package app.join

import androidx.compose.runtime.MutableState

class GuardedAction(
    val loading: MutableState<Boolean>,
    val viewModel: SignInViewModel,
    val onAllowed: () -> Unit,
    val onBlocked: () -> Unit,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            // Kind 0 differs from the other kinds only by resetting the request state before
            // onBlocked.
            0 -> if (!loading.value) {
                if (viewModel.runner.execute(SignInCheck(viewModel, 2)) as Boolean) {
                    // loading is set before onAllowed, so a second press during that call is
                    // ignored.
                    loading.value = true
                    onAllowed()
                } else {
                    val state = viewModel.request
                    val signInUiState = state.value
                    // copy keeps the other fields and clears isLoading and attemptEnded.
                    state.value = signInUiState.copy(isLoading = false, attemptEnded = false)
                    onBlocked()
                }
            }

            else -> if (!loading.value) {
                if (viewModel.runner.execute(SignInCheck(viewModel, 2)) as Boolean) {
                    loading.value = true
                    onAllowed()
                } else {
                    onBlocked()
                }
            }
        }
        return Unit
    }
}
