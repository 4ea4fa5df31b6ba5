package app.auth

/** Error state carrying a message. */
 data class ErrorState(val message: String) : PreviewState {
    override fun toString(): String = "Error(message=$message)"
}
