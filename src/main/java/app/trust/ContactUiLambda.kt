/*
 * Holds callbacks and list builders that Compose screens hand to their view models. The three
 * LazyListScope builders each take one snapshot of their list, then pass its size, a ListCallback,
 * a ListItemGetter and a composable renderer to items. The export pair shares a MutableState:
 * onExportFileRequested stores the pending action and opens the picker, and
 * onExportDestinationPicked consumes it when the picker returns. The remaining functions forward a
 * clip selection, a join code or a browse-entry save to their view models.
 */
package app.trust

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.selection.f_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.snapshots.b_2
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.k0_2
import androidx.lifecycle.viewModelScope
import app.clipboard.ClipboardActionLambda2
import app.clipboard.ClipboardItem
import app.clipboard.ClipboardViewModel
import app.join.SignInViewModel
import app.transfer.DeviceListItemContent
import app.transfer.ListCallback
import app.transfer.ListItemGetter
import app.ui.clipitems.SavedClipItemContent
import app.ui.contacts.LazyItemRenderer
import app.ui.files.FileExportAction
import app.ui.files.FilesViewModel
import app.ui.files.ItemKeySelector
import app.ui.remotefiles.FileList
import app.ui.remotefiles.RemoteFilesComposables
import app.ui.remotefiles.RemoteFilesViewModel
import app.ui.remotefiles.SaveEntryTask
import app.ui.remotefiles.enqueue
import app.clipboard.launch
import app.data.dao.items
import app.ui.savedclips.SavedClipsUiState
import app.ui.savedclips.SavedClipsViewModel
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.RepositoryLambda
import androidx.activity.result.ActivityResultLauncher

/**
 * Emits one item per entry; the key callback, the item getter and the renderer all receive the
 * same entries list, so they index the same items, and the renderer also gets onSelect and
 * selectedKey.
 */
internal fun <T> LazyListScope.deviceListItems(
    entries: List<T>,
    onSelect: (T) -> Unit,
    selectedKey: String,
) {
    val keySelector = RepositoryLambda(11)
    items(
        entries.size,
        ListCallback(0, keySelector, entries),
        ListItemGetter(entries, 0),
        composableLambdaInstance(802480018, true, DeviceListItemContent(entries, onSelect, selectedKey))
    )
}

internal fun onRecentClipSelected(
    viewModel: ClipboardViewModel,
    onAction: (ClipboardRecentEvent) -> Unit,
    state: MutableState<*>,
    selected: ClipboardItem,
) {
    val event = selected.event
    // selectRecent is keyed by the clip id, while the callback built here carries the clip's
    // event, onAction, state, the view model and the clip itself, so everything it needs travels
    // with it.
    viewModel.selectRecent(selected.id, ClipboardActionLambda2(event, onAction, state, viewModel, selected, 0))
}

internal fun onExportDestinationPicked(
    viewModel: FilesViewModel,
    context: Context,
    pendingAction: MutableState<FileExportAction?>,
    uri: Uri?,
) {
    val action = pendingAction.value
    // Cleared before the uri check so a cancelled picker (null uri) also drops the action, and a
    // later pick can never reuse a stale export.
    pendingAction.value = null
    if (uri != null && action != null) {
        // The application context is handed to the launched work rather than the caller's context,
        // so the work does not hold on to the screen's context.
        val applicationContext = context.applicationContext
        // Launched in viewModelScope, so the export is cancelled if the view model is cleared but
        // is not tied to recomposition of the screen.
        viewModel.viewModelScope.launch(
            k0_2(viewModel, action, applicationContext, uri, null, 16),
        )
    }
}

internal fun onExportFileRequested(
    viewModel: FilesViewModel,
    launcher: ActivityResultLauncher<String>,
    pendingAction: MutableState<FileExportAction?>,
    file: CachedFile,
) {
    pendingAction.value = viewModel.exportActionFor(file.id, file.ownerScope)
    // exportActionFor can yield null; the picker opens only when an action was stored, so the
    // picker result has an action to pair with.
    if (pendingAction.value != null) {
        // The launcher input is the file's original name, or "file" when that name is null.
        launcher.launch(file.originalFileName ?: "file")
    }
}

internal fun KeyboardActionScope.submitJoinCode(
    keyboardController: SoftwareKeyboardController?,
    viewModel: SignInViewModel,
    codeState: State<TextFieldValue>,
) {
    // Hiding is skipped when no keyboard controller is available; the submitted code is the
    // field's raw text, untrimmed.
    keyboardController?.hide()
    viewModel.submit(codeState.value.text)
}

internal fun <T> LazyListScope.remoteEntryItems(
    entriesState: State<List<T>>,
    viewModel: RemoteFilesViewModel,
    target: FileList,
) {
    item(content = RemoteFilesComposables.header)
    // The state is read once here, so every callback below indexes the same snapshot of entries.
    val entries = entriesState.value
    val keySelector = ItemKeySelector(15)
    items(
        entries.size,
        ListCallback(10, keySelector, entries),
        ListItemGetter(entries, 11),
        composableLambdaInstance(802480018, true, LazyItemRenderer(entries, viewModel, target, 1))
    )
}

internal fun saveBrowseEntry(
    viewModel: RemoteFilesViewModel,
    target: FileList,
    onError: (String) -> Unit,
    entry: BrowseEntry,
) {
    val peer = target.peer
    // onError goes to both the save task and the enqueued operation, so failures from either stage
    // reach the same handler.
    val onSaved = b_2(onError, 1)
    val saveTask = SaveEntryTask(viewModel, entry, onSaved, onError, null)
    // The save is not run directly but queued on viewModel.operations, with the target's peer
    // captured at call time.
    viewModel.operations.enqueue(ClipboardActionLambda2(viewModel, peer, entry, saveTask, onError))
}

internal fun LazyListScope.savedClipItems(
    uiState: State<SavedClipsUiState>,
    viewModel: SavedClipsViewModel,
    context: Context,
) {
    // clips is read once from the current state, while the renderer also receives uiState itself
    // and the context.
    val clips = uiState.value.clips
    val keySelector = ItemKeySelector(16)
    items(
        clips.size,
        ListCallback(11, keySelector, clips),
        ListItemGetter(clips, 12),
        composableLambdaInstance(802480018, true, SavedClipItemContent(clips, viewModel, context, uiState))
    )
}
