package app.settings

import kotlinx.coroutines.delay

internal class CleanupPollJob(
    private val owner: SettingsViewModel,
    private val startValue: Long,
) {
    suspend fun run() {
        // Checks once a second, up to ten times, whether a newer background delivery arrived.
        repeat(10) {
            delay(1000L)
            if (owner.tokenStore.lastBackgroundDeliveryAt != startValue) {
                owner.startInitialLoad()
                return
            }
        }
        // Loads even when no newer delivery arrived within the ten checks.
        owner.startInitialLoad()
    }
}
