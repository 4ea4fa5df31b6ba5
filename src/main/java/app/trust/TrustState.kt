package app.trust

/** Outcome of registering or checking contact trust. */
enum class TrustState { Created, Unchanged, Stale, Blocked, Updated, Unavailable, Conflict, Forbidden, Missing, Ready }
