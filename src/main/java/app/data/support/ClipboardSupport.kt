package app.data.support

import app.transfer.AvailabilityState
import app.transfer.UnavailableState

object ClipboardSupport {
    /** An unavailable push token; the cause is the exception's message, else the failure type. */
    fun fcmTokenSource(exception: Throwable?, failureType: String): AvailabilityState =
        UnavailableState(exception?.message ?: failureType)
}
