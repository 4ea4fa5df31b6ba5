package app.trust

/** Outcome of registering or updating contact trust, with the record it leaves, if any. */
data class TrustCheck(val state: TrustState, val record: ContactTrustRecord? = null)
