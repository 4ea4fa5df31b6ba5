package app.clipboard

import androidx.lifecycle.k0_2
import app.contacts.Contact
import app.ui.remotefiles.RemoteFilesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A contact's user id, as ClipboardActionLambda2 reads it. */
val Contact.userId: String get() = contactUserId

/** The download counter ([RemoteFilesViewModel.activeDisposable]): only the current download clears its state when it ends. */
var RemoteFilesViewModel.unusedCounter: Long
    get() = activeDisposable
    set(value) {
        activeDisposable = value
    }

/** Starts a k0_2 suspend lambda as a coroutine of this scope. */
@Suppress("UNCHECKED_CAST")
internal fun CoroutineScope.launch(block: k0_2): Job = launch(block = block as suspend CoroutineScope.() -> Unit)
