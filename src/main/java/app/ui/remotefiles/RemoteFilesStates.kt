package app.ui.remotefiles

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import com.pritabex.app.R
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo

/**
 * The tab before its first listing and after a reset (a spinner): [items] are the entries kept and
 * [detail] is the action token.
 */
class ContentState(@JvmField val items: List<BrowseEntry>, @JvmField val detail: BrowseTarget?) : ResultProvider() {
    override fun provideResult(): BrowseTarget? = detail
}

/** The device an error came from. */
val ErrorState.relatedDevice: RemoteDeviceInfo? get() = device

/** The path of the entry being downloaded. */
typealias DownloadActionState = String

/** An entry of the wide layout's list pane with the session it was listed under. */
data class RemoteFileBrowseEntry(val item: AuthSessionSnapshot?, val path: String)

/** The folder a file list shows, with the session it was listed under. */
val FileList.currentEntry: RemoteFileBrowseEntry?
    get() = RemoteFileBrowseEntry(actionToken?.item, crumbs.lastOrNull()?.path ?: "")

/** A row of the wide layout's list pane; the entry being downloaded shows a spinner. */
@Composable
fun RemoteFileListRow(entry: RemoteFileBrowseEntry, onSelect: () -> Unit, downloadOperation: DownloadActionState?) {
    ListItem(
        headlineContent = { Text(entry.path.substringAfterLast('/'), maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect),
        trailingContent = if (downloadOperation != null) {
            { CircularProgressIndicator(Modifier.size(20.dp)) }
        } else {
            null
        },
    )
}

/** The open folder's content: [RemoteFilesContent]'s callbacks around [RemoteFilesUi.fileListContent]. */
@Suppress("UNCHECKED_CAST")
@Composable
fun RemoteFilesContent(
    detail: FileList,
    viewModel: RemoteFilesViewModel,
    context: Context,
    onOpenRemoteFile: (String) -> Unit,
    downloadActionState: DownloadActionState?,
) {
    val path = rememberUpdatedState(downloadActionState)
    val content = remember(detail, viewModel, context, onOpenRemoteFile) {
        RemoteFilesContent(detail, viewModel, context, onOpenRemoteFile, path)
    }
    (content as @Composable () -> Unit)()
}

/** What a downloaded file is handed to; [labelRes] is the message when no app takes it. */
enum class FileAction(@StringRes val labelRes: Int) {
    Open(R.string.remote_open_failed),
    Share(R.string.remote_share_failed),
}

/** The file provider intent that opens (kind 0) or shares (kind 1) a downloaded file. */
typealias FileIntentLauncher = OpenFileIntent

/** A failed hand-off of a downloaded file: the action that found no app. */
typealias RemoteFileHandoffAction = FileAction

/** Hands a downloaded file to another app; when none takes it the failure is tagged and [onFailure] told. */
fun runFileAction(action: FileAction, launcher: FileIntentLauncher, onFailure: (FileAction) -> Unit) {
    try {
        launcher.invoke()
    } catch (e: ActivityNotFoundException) {
        HandoffFailureCapture(action)
        onFailure(action)
    }
}

/** The setup card's toggle; its picture and label follow [expanded] (the content of StepsToggleIcon.java). */
@Composable
fun StepsToggleIcon(expanded: Boolean) {
    Icon(
        if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
        stringResource(if (expanded) R.string.remote_hide_steps else R.string.remote_show_steps_desc),
    )
}

/** A browse entry's name on one line, cut with an ellipsis (the content of BrowseEntryNameText.java). */
@Composable
fun BrowseEntryNameText(entry: BrowseEntry) {
    Text(entry.name, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
}

/** Starts [task] under the session lock (the task only launches its download). */
fun EncryptedSessionStore.enqueue(task: () -> Any?) = runLocked(task)
