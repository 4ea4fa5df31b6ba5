/*
 * Turns biometric callbacks into a Boolean result for a suspended caller.
 */
package app.auth

import app.biometric.StateChangeEvent
import app.coroutines.SuspendContinuation
import app.data.support.ClipboardSupport

internal class BiometricAuthCallback(private val continuation: SuspendContinuation<Boolean>) :
    ClipboardSupport(0) {
    override fun onAuthenticationSucceeded(result: StateChangeEvent) {
        // Checking isActive keeps a finished or cancelled continuation from being resumed.
        if (continuation.isActive) continuation.resumeWith(Result.success(true))
    }

    override fun onAuthenticationError(
        errString: CharSequence,
    ) {
        // Errors resume with false rather than throwing.
        if (continuation.isActive) continuation.resumeWith(Result.success(false))
    }
}
