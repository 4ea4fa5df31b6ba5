package app.ui.remotefiles

import com.pritabex.app.data.model.RemoteDeviceInfo

/**
 * Both crumbs and entries are BrowseTarget lists; provideResult returns actionToken unchanged.
 */
data class FileList(
    val device: RemoteDeviceInfo,
    val crumbs: List<BrowseTarget>,
    val entries: List<BrowseTarget>,
    val actionToken: BrowseTarget?,
) : ResultProvider() {
    override fun provideResult(): BrowseTarget? = actionToken
}
