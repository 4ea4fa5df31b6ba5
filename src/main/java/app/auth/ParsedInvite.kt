/*
 * Holds an invite's id and secret; wrap secret and scope may be null.
 */
package app.auth

internal data class ParsedInvite(
    val inviteId: String,
    val secret: String,
    val wrapSecret: String?,
    val scope: String?,
)
