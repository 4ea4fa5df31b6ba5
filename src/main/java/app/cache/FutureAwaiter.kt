package app.cache

/** Reads a device join request's status as the approval poll sees it. */
object FutureAwaiter {
    /** PENDING keeps polling, APPROVED carries the device's tokens, ENDED stops the poll. */
    enum class Status { PENDING, APPROVED, ENDED }

    fun parseStatus(status: String?): Status = when (status?.lowercase()) {
        "pending", "pending_approval", null -> Status.PENDING
        "approved" -> Status.APPROVED
        else -> Status.ENDED
    }
}
