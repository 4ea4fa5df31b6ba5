/*
 * Renders one lazy-list row from an untyped item list, with kind choosing the layout. Kind 0 reads
 * both args as String callbacks and draws SharedFolderRow for a SharedFolder. Any other kind reads
 * them as RemoteFilesViewModel and FileList and draws a device row. invoke adapts Render to a lazy
 * list's four-argument item content. A kind that does not match the list's element type fails with
 * ClassCastException.
 */
package app.ui.contacts

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.clipboard.DeferredAction
import app.contacts.SharedFolder
import app.ui.remotefiles.FileList
import app.ui.remotefiles.RemoteFilesUi
import app.ui.remote.RemoteFilesViewModel
import app.ui.theme.Spacing
import com.pritabex.app.data.model.RemoteDeviceInfo

class LazyItemRenderer(
    private val items: List<*>,
    private val primaryArg: Any,
    private val secondaryArg: Any,
    private val kind: Int,
) : (Any?, Any?, Any?, Any?) -> Any? {
    @Composable
    fun LazyItemScope.Render(index: Int) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val listStrategy = primaryArg as (String) -> Unit
                @Suppress("UNCHECKED_CAST")
                val remoteStrategy = secondaryArg as (String) -> Unit
                SharedFolderRow(
                    folder = items[index] as SharedFolder,
                    onAccept = listStrategy,
                    onDecline = remoteStrategy,
                )
            }
            else -> {
                val remoteVm = primaryArg as RemoteFilesViewModel
                val paneKind = secondaryArg as FileList
                val device = items[index] as RemoteDeviceInfo
                // Only devices that can be browsed remotely get a DeferredAction; the rest pass
                // null, so their row has no action.
                val browseAction = if (device.canBrowseRemotely) {
                    DeferredAction(remoteVm, device, paneKind, 1)
                } else {
                    null
                }
                RemoteFilesUi.deviceRow(
                    device = device,
                    action = browseAction,
                    modifier = Modifier.padding(bottom = Spacing.itemGap),
                )
            }
        }
    }

    /** [Render] as a lazy list's item content: scope, index, composer, change flags (ContactGrantLambda kind 3). */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val scope = p1 as LazyItemScope
        val index = (p2 as Number).toInt()
        // Wraps Render in a composable lambda and calls it with the supplied composer, passing 0
        // as the change flags instead of p4.
        val row: @Composable () -> Unit = { with(scope) { Render(index) } }
        @Suppress("UNCHECKED_CAST")
        (row as (Composer, Int) -> Unit)(p3 as Composer, 0)
        return Unit
    }
}
