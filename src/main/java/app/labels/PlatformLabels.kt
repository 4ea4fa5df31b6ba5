package app.labels

import com.pritabex.app.data.db.CachedDevice

/** The platform labels of the own devices. */
object PlatformLabels {
    /** The platform's display name ("Android", "macOS", …); an unknown platform reads as its own text. */
    fun label(platform: String?): String = when (val key = platform?.trim()?.lowercase()) {
        "android" -> "Android"
        "ios" -> "iOS"
        "windows" -> "Windows"
        "macos", "mac", "darwin" -> "macOS"
        "linux" -> "Linux"
        "web" -> "Web"
        null, "" -> "Unknown"
        else -> platform.orEmpty().trim()
    }

    /**
     * Resolves the labels of [devices] that match [query]: device id to "name · platform" for each
     * device whose name or platform label contains the query (any case); a blank query matches all.
     */
    fun resolve(query: String, devices: List<*>): Map<String, String> {
        val needle = query.trim()
        return devices.filterIsInstance<CachedDevice>()
            .filter { !it.isRevoked }
            .map { it.deviceId to listOfNotNull(it.deviceName?.takeIf(String::isNotBlank), label(it.platform)).joinToString(" · ") }
            .filter { (_, text) -> needle.isEmpty() || text.contains(needle, ignoreCase = true) }
            .toMap()
    }
}
