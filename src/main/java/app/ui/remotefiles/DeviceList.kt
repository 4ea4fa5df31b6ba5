/*
 * Holds a list of remote devices and hands back its action token as its result.
 */
package app.ui.remotefiles

import com.pritabex.app.data.model.RemoteDeviceInfo

data class DeviceList(val devices: List<RemoteDeviceInfo>, val actionToken: BrowseTarget?) : ResultProvider() {
    /**
     * Returns actionToken as is, which can be null.
     */
    override fun provideResult(): BrowseTarget? = actionToken
}
