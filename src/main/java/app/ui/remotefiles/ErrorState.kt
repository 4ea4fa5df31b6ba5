/*
 * Describes a failed browse: its message, an optional device, the crumbs to retry from, and a
 * result token.
 */
package app.ui.remotefiles

import com.pritabex.app.data.model.RemoteDeviceInfo

data class ErrorState(val message: String, @JvmField val device: RemoteDeviceInfo?, val retryCrumbs: List<Crumb>, @JvmField val actionToken: BrowseTarget?) : ResultProvider() {
    override fun provideResult(): BrowseTarget? = actionToken

    /**
     * Prints with the label Error instead of the class name.
     */
    override fun toString(): String =
        "Error(message=$message, device=$device, retryCrumbs=$retryCrumbs, actionToken=$actionToken)"
}
