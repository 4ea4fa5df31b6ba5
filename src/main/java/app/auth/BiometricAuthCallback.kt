/*
 * Turns biometric callbacks into a Boolean result for a suspended caller.
 */
package app.auth

import androidx.biometric.BiometricPrompt
import kotlinx.coroutines.CancellableContinuation

internal class BiometricAuthCallback(private val continuation: CancellableContinuation<Boolean>) :
    BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        // Checking isActive keeps a finished or cancelled continuation from being resumed.
        if (continuation.isActive) continuation.resumeWith(Result.success(true))
    }

    override fun onAuthenticationError(
        errorCode: Int,
        errString: CharSequence,
    ) {
        // Errors resume with false rather than throwing.
        if (continuation.isActive) continuation.resumeWith(Result.success(false))
    }
}
