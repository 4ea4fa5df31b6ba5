package app.ui.files

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.join.SignInUiState
import kotlinx.coroutines.CoroutineScope

/**
 * Lambda that synchronizes external state changes into local UI state.
 * Uses a discriminator [variant] to handle both dialog lambdas and signin lambdas.
 */
class TextFieldSyncLambda(
    private val source: State<Any?>,
    private val target: MutableState<Any?>,
    private val variant: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any variant other than 0 is handled as sign-in, so source must then hold a SignInUiState
        // or the cast throws.
        when (variant) {
            0 -> {
                // dialog lambda: close dialog if no longer needed
                val shouldShow = source.value as Boolean
                // This branch only ever hides the dialog; a true value leaves target unchanged.
                if (!shouldShow) {
                    setDialogVisible(target, false)
                }
            }
            else -> {
                // signIn lambda: sync signInUiState.email into emailInput
                val email = (source.value as SignInUiState).email
                val current = target.value as TextFieldValue
                // Writing only when the text differs keeps the user's cursor and selection intact
                // on repeated emissions.
                if (email != current.text) {
                    target.value = TextFieldValue(
                        text = email,
                        selection = TextRange(email.length),
                    )
                }
            }
        }
    }
}
