package com.pritabex.app.data.repository

/** How resolving a device join request ended. */
sealed interface DeviceJoinOutcome {
    /** Approved together with a contact-key grant for the joining device. */
    object GrantApproved : DeviceJoinOutcome

    object Completed : DeviceJoinOutcome

    /** The request was already approved, denied or withdrawn (404/409). */
    object AlreadyResolved : DeviceJoinOutcome

    data class Failed(val message: String?) : DeviceJoinOutcome
}

/** A key approval that cannot go ahead; [message] says what the user can do. */
class KeyApprovalException(message: String) : Exception(message)
