/*
 * Unavailable case of an availability state, holding a cause shown as Unavailable(cause=...).
 */
package app.transfer

data class UnavailableState(val cause: String) : AvailabilityState {
    override fun toString(): String = "Unavailable(cause=$cause)"
}
