package app.transfer

/** Whether a push token could be had: [Available] with the token or [UnavailableState] with the cause. */
sealed interface AvailabilityState
