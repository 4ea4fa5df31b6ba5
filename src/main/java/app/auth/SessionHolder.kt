/*
 * Groups a session snapshot with an optional account result and issue time.
 */
package app.auth

class SessionHolder(
    val session: AuthSessionSnapshot,
    val account: JournalResult?,
    val issuedAt: Long,
)
