package app.ui.files

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.repository.DownloadTarget
import kotlinx.coroutines.flow.MutableStateFlow

/*
 * The names app.trust.ContactSyncLambda's files cases (12 to 15) call, over the view model's built members.
 */

/** The start step a forced contacts claim runs (ContactSyncLambda case 12): [FilesActionLambda]. */
typealias FilesViewModelLambda = FilesActionLambda

/** The request slot a contacts reload runs under (ContactSyncLambda case 12, SuspendAction 12). */
typealias PendingHandoff = ActionScope

/** The session store the files actions claim their slots under. */
val FilesViewModel.session: EncryptedSessionStore get() = tokenStore

/** The signed-in account, or null. */
fun EncryptedSessionStore.currentAccount(): Account? = currentIdentity()

/** Runs [action] (a slot claim such as FileDownloadAction) under the store's lock and returns its result. */
fun EncryptedSessionStore.beginTransfer(action: () -> Any?): Any? = runLocked(action)

/** Sets a screen flag the composable reads. */
fun setShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}

/** The display name the content resolver gives [uri], or null. */
fun FilesViewModel.displayName(context: Context, uri: Uri): String? = queryDisplayName(context, uri)

/** Reports a failed receive the way a failed send is reported. */
fun FilesViewModel.onDownloadFailed(error: Exception, target: DownloadTarget?, name: String?) =
    reportSendFailure(error, target, name)

/** Shows [message] as the setup message and reports [code] when [report] is set. */
fun FilesViewModel.showNotice(message: String, code: String?, report: Boolean) = showSentryError(message, code, report)

/** The own-file approval's outcome message: the setup error the Files tab shows. */
val FilesViewModel.approvalMessage: MutableStateFlow<String?> get() = _setupError
