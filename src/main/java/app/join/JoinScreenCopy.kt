/*
 * Holds the four text strings a join screen shows.
 */
package app.join

internal data class JoinScreenCopy(
    val title: String,
    val supportingText: String,
    val body: String,
    val submitLabel: String,
)
