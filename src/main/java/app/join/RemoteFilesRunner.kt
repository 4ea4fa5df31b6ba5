package app.join

import app.auth.EncryptedSessionStore
import app.ui.remotefiles.RemoteFilesViewModel

/** The store whose lock a remote-files folder click runs its listing under. */
val RemoteFilesViewModel.runner: EncryptedSessionStore get() = tokenStore
