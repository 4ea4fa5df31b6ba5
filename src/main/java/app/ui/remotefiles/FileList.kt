package app.ui.remotefiles

import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo

/**
 * The folders opened so far and the entries of the last one; provideResult returns actionToken unchanged.
 */
data class FileList(
    @JvmField val device: RemoteDeviceInfo,
    @JvmField val crumbs: List<Crumb>,
    val entries: List<BrowseEntry>,
    @JvmField val actionToken: BrowseTarget?,
) : ResultProvider() {
    override fun provideResult(): BrowseTarget? = actionToken

    /**
     * The token the list's entry actions resolve (saveBrowseEntry); a list published without one
     * gets a token that no state carries, so its actions do nothing.
     */
    val peer: BrowseTarget get() = actionToken ?: BrowseTarget(null)
}
