package app.join

import app.auth.EncryptedSessionStore
import app.ui.remotefiles.RemoteFilesViewModel

/** The store whose lock a remote-files folder click runs its listing under. */
val RemoteFilesViewModel.runner: EncryptedSessionStore get() = tokenStore

/** [ActionCallback] as the typed callback a composable takes: its kind fixes the argument's type. */
@Suppress("UNCHECKED_CAST")
fun <T> ActionCallback.asCallback(): T.() -> Unit = this as T.() -> Unit
