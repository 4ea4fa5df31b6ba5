package androidx.compose.foundation.text.input.internal

import app.auth.Account
import app.auth.EncryptedSessionStore
import app.clipboard.ClipboardViewModel
import app.ui.files.FilesViewModel
import app.ui.files.syncState
import kotlinx.coroutines.flow.StateFlow

/** The session store a clipboard callback checks its account against (`a_2` kind 3). */
internal val ClipboardViewModel.accountStore: EncryptedSessionStore get() = tokenStore

/** The session store a share-link pick checks its account against (`a_2` kind 4). */
internal val FilesViewModel.accountStore: EncryptedSessionStore get() = tokenStore

/** The signed-in account, null when none ([EncryptedSessionStore.currentIdentity]). */
internal fun EncryptedSessionStore.currentAccount(): Account? = currentIdentity()

/** The session state whose epoch a share-link picker episode records as its generation ([syncState]). */
internal val FilesViewModel.config: EncryptedSessionStore get() = syncState

/** The session epoch: a pick made under an older one is stale (`a_2` kind 4). */
internal val EncryptedSessionStore.maxAge: StateFlow<Long> get() = epoch
