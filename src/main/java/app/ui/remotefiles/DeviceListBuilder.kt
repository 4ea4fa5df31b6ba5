package app.ui.remotefiles

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.pritabex.app.data.model.RemoteDeviceInfo
import java.io.File
import app.ui.files.FileListItemContent
import app.ui.files.MultiSelector
import com.pritabex.app.data.model.BrowseEntry

/**
 * The open folder's rows, keyed by MultiSelector(12): onDeviceClick is the row tap, deviceId the path
 * being downloaded for a share, onFolderClick download, onOpenFile open, onRetry cancel, onShare share.
 */
class DeviceListBuilder(
    private val state: FileList,
    private val onDeviceClick: (BrowseEntry) -> Unit,
    private val deviceId: String?,
    private val onFolderClick: (BrowseEntry) -> Unit,
    private val onOpenFile: (BrowseEntry) -> Unit,
    private val onRetry: () -> Unit,
    private val onShare: (BrowseEntry) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Compose rejects duplicate keys, so the key built by MultiSelector(12) must differ for
        // every entry in state.entries.
        scope.items(state.entries, key = MultiSelector(12)) { entry ->
            FileListItemContent(entry, onDeviceClick, deviceId, onFolderClick, onOpenFile, onRetry, onShare)()
        }
    }
}
