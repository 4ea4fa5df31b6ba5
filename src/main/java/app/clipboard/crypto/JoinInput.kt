package app.clipboard.crypto

import androidx.compose.runtime.State
import app.join.JoinUiState
import app.join.JoinViewModel

/** The join screen's input action ([app.join.handleJoinInput]) under the name ClipboardActionLambda2 calls it by. */
@Suppress("UNCHECKED_CAST")
fun handleJoinInput(onNavigateToAuth: (String) -> Unit, viewModel: JoinViewModel, onNavigateToOnboarding: (String) -> Unit, state: State<*>) =
    app.join.handleJoinInput(onNavigateToAuth, viewModel, onNavigateToOnboarding, state as State<JoinUiState>)
