package app.trust

import com.pritabex.app.data.db.CachedDevice

/** Which own devices a clip sealed on this phone can go to. */
object TrustGraphProcessor {
    /**
     * The devices of [devices] that can open a clip sealed with the account key: those the relay
     * reports ready for end-to-end clipboard. [keys] (the account key versions this phone holds)
     * narrows nothing: a phone that holds none yet sets the key up with its first publish.
     */
    @Suppress("UNUSED_PARAMETER")
    fun readyDevices(keys: Set<Int>, devices: List<CachedDevice>): List<CachedDevice> =
        devices.filter { !it.isRevoked && it.clipboardE2eSupported }
}
