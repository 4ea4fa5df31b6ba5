package app.ui.files

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.pritabex.app.data.repository.FileRepository

/**
 * True when transfers are held for Wi-Fi: the Wi-Fi-only setting is on and the active network is
 * missing or metered (RemoteBrowseRepository refuses a fetch on the same check).
 */
internal fun FileRepository.isWaitingForWifi(): Boolean {
    if (!session.isWifiOnlyTransfers) return false
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return true
    val capabilities = connectivityManager.activeNetwork?.let(connectivityManager::getNetworkCapabilities)
    return capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
}
