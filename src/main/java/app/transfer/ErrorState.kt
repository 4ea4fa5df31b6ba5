/*
 * Send state for a failure, carrying a message shown as Error(message=...).
 */
package app.transfer

data class ErrorState(val message: String) : SendState {
    override fun toString(): String = "Error(message=$message)"
}
