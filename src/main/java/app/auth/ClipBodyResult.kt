/*
 * Result of reading or writing a saved clip's body.
 */
package app.auth

sealed interface ClipBodyResult

data class ClipBodySuccess<T>(val value: T) : ClipBodyResult

data object ClipBodyUnavailable : ClipBodyResult

data class ClipBodyFailure(val message: String) : ClipBodyResult
