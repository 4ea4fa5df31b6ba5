/*
 * Wraps a ParsedAuthLink; equality follows the parsed link's fields.
 */
package app.auth

data class AuthLink(
    val parsed: ParsedAuthLink
)
