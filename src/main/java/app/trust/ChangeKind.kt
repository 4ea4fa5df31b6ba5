package app.trust

/** What a proposed or accepted contact key change did to the trust record. */
enum class ChangeKind { Unchanged, Stale, Blocked, Accepted, Changed, Created }
