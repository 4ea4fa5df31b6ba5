package app.ui.files

import android.content.Context
import android.net.Uri
import com.pritabex.app.data.db.CachedDevice
import kotlinx.coroutines.flow.StateFlow

/** The account's devices, under the name StageSharedFiles looks the target device up by. */
internal val FilesViewModel.recentFlow: StateFlow<List<CachedDevice>> get() = localDevicesView

/** The picked document's display name as its provider gives it ([FilesViewModel.queryDisplayName]). */
internal fun FilesViewModel.resolveDisplayName(context: Context, uri: Uri): String? = queryDisplayName(context, uri)

/** StageSharedFiles' follow-up once a batch is staged: [MultiActionRunner] kind 0 shows "N files added to Outbox". */
typealias SendTransferLambda = MultiActionRunner
