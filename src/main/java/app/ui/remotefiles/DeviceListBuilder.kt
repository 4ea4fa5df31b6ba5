package app.ui.remotefiles

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.pritabex.app.data.model.RemoteDeviceInfo
import java.io.File
import app.ui.files.FileListItemContent
import app.ui.files.MultiSelector

class DeviceListBuilder(
    private val state: FileList,
    private val onDeviceClick: (RemoteDeviceInfo) -> Unit,
    private val deviceId: String,
    private val onFolderClick: (BrowseTarget) -> Unit,
    private val onOpenFile: (File) -> Unit,
    private val onRetry: () -> Unit,
    private val onShare: (File) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Compose rejects duplicate keys, so the key built by MultiSelector(12) must differ for
        // every entry in state.entries.
        scope.items(state.entries, key = MultiSelector(12)) { entry ->
            FileListItemContent(entry, onDeviceClick, deviceId, onFolderClick, onOpenFile, onRetry, onShare)()
        }
    }
}
