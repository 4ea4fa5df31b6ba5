package app.trust

/** Outcome of reading a stored contact trust record. */
enum class LoadState { Ready, Missing, Unavailable }
