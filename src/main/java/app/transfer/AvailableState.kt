/*
 * Available case of an availability state, carrying a token string.
 */
package app.transfer

data class Available(val token: String) : AvailabilityState
