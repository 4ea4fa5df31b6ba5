package app.auth

/** What kind of failure a user-facing error message describes. */
enum class ErrorKind { OFFLINE, TIMEOUT, SECURE, STORAGE, SESSION, FORBIDDEN, NOT_FOUND, BUSY, SERVER, GENERIC }
