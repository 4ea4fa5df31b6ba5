package joinscreen

import androidx.compose.runtime.State
import app.join.JoinUiState
import app.join.JoinViewModel

/** The join screen's input action under the name the first commit's merged lambdas call it by. */
object JoinInputActions {
    /** Parses and acts on the typed invite or sign-in link ([app.join.handleJoinInput]). */
    @Suppress("UNCHECKED_CAST")
    fun handleJoinInput(
        onNavigateToAuth: kotlin.jvm.functions.Function1<*, *>?,
        viewModel: JoinViewModel,
        onNavigateToOnboarding: kotlin.jvm.functions.Function1<*, *>?,
        state: State<*>,
    ) = app.join.handleJoinInput(
        onNavigateToAuth as ((String) -> Unit)?,
        viewModel,
        onNavigateToOnboarding as ((String) -> Unit)?,
        state as State<JoinUiState>,
    )
}
