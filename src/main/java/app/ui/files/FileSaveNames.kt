package app.ui.files

import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore

/** A received file bound to the session it belongs to, under the name the save-as lambda uses for it. */
typealias JoinInvite = BoundFileIdentity

/** A received file bound to its session, as the export (save as) picker holds it until a document is picked. */
typealias FileExportAction = BoundFileIdentity

/** The lazy lists' key selectors by kind (15: a remote device's id, 16: a saved clip's id). */
internal typealias ItemKeySelector = MultiSelector

val JoinInvite.auth: AuthSessionSnapshot get() = account

val JoinInvite.id: String get() = fileId

/** The session checks a file operation runs under. */
internal val FilesViewModel.operations: EncryptedSessionStore get() = tokenStore

/** Starts an operation for [session]: it must be the current one. */
fun EncryptedSessionStore.begin(session: AuthSessionSnapshot) = requireCurrentAuthSession(session)

/** [session] while it is still the current one, else null. */
fun EncryptedSessionStore.find(session: AuthSessionSnapshot): AuthSessionSnapshot? = currentIfMatches(session)

/** Ends the operation for [session], running [onDone] only while it is still the current one. */
fun EncryptedSessionStore.finish(session: AuthSessionSnapshot, onDone: () -> Unit) = runIfCurrentAuthSession(session, onDone)
