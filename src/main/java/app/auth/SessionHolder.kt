/*
 * Groups a session snapshot with the pending device link and the generation it was issued at.
 */
package app.auth

class SessionHolder(
    val session: AuthSessionSnapshot,
    val account: PendingRequest?,
    val issuedAt: Long,
)
