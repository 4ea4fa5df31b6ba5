/*
 * Send state while content goes to the named target; toString prints Sending(targetName=...).
 */
package app.transfer

data class SendingState(val targetName: String) : SendState {
    override fun toString(): String = "Sending(targetName=$targetName)"
}
