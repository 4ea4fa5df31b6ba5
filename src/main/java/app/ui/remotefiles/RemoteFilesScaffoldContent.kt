/*
 * Lays out the body of the remote files screen: a pull-to-refresh box that fills the scaffold's
 * content area and wraps the pull-refresh content. The refresh indicator shows while isRefreshing
 * is true. Pulling asks the view model to refresh the current folder for the captured action
 * token. Every other holder and callback goes through unchanged, with repository passed as the
 * pane layout.
 */
package app.ui.remotefiles

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.pritabex.app.data.model.RemoteDeviceInfo
import layout.LayoutSpec
import java.io.File

/**
 * State holders are kept as State objects rather than plain values, so one instance keeps seeing
 * updates.
 */
class RemoteFilesScaffoldContent(
    private val viewModel: RemoteFilesViewModel,
    private val actionToken: BrowseTarget?,
    private val isRefreshing: State<Boolean>,
    private val onRetry: (Boolean) -> Unit,
    private val repository: LayoutSpec,
    private val uiState: State<ResultProvider>,
    private val listPaneEntries: MutableState<List<RemoteFileBrowseEntry>>,
    private val context: Context,
    private val onOpenRemoteFile: (String) -> Unit,
    private val downloadActionState: State<DownloadActionState?>,
    private val remoteSetupExpanded: MutableState<Boolean>,
    private val selectedRemoteFile: MutableState<RemoteFileBrowseEntry?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The scaffold padding is applied after fillMaxSize, so the box is inset by it; the test
        // tag lets UI tests find the screen.
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = { viewModel.refreshCurrentFolder(actionToken) },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .testTag("screen_remote"),
        ) {
            // The content reads the state holders' current values on every recomposition.
            RemoteFilesPullRefreshContent(
                onRetry = onRetry,
                viewModel = viewModel,
                paneLayout = repository,
                uiState = uiState,
                listPaneEntries = listPaneEntries,
                context = context,
                onOpenRemoteFile = onOpenRemoteFile,
                downloadActionState = downloadActionState,
                remoteSetupExpanded = remoteSetupExpanded,
                selectedRemoteFile = selectedRemoteFile,
            )
        }
    }
}
