/*
 * Immutable sign-in form state in which only deviceName has no default and must be supplied.
 */
package app.join

data class SignInUiState(
    val email: String = "",
    val code: String = "",
    val deviceName: String,
    val isLoading: Boolean = false,
    val codeSent: Boolean = false,
    val codeFromAnotherDevice: Boolean = false,
    val status: String? = null,
    val error: String? = null,
    val attemptEnded: Boolean = false,
)
