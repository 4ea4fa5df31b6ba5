/*
 * Holds an auth link's id and secret, with an optional server URL.
 */
package app.auth

data class ParsedAuthLink(
    val authId: String,
    val secret: String,
    val serverUrl: String?,
)
