package app.auth

/** The session a job was started for: the name the settings actions give [AuthSessionSnapshot]. */
typealias AuthSession = AuthSessionSnapshot

/** Checks that [session] is still the stored one; throws [ClipMismatchException] once it is not. */
fun EncryptedSessionStore.mark(session: AuthSessionSnapshot) = requireCurrentAuthSession(session)
