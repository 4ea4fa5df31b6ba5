package app.auth

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Server-URL policy.
 *
 * Policy: https always; http only for the hosts in [allowedHosts].
 */
internal object SecureUrls {
    /** Hosts that may use plain http. */
    private val allowedHosts = setOf(
        "localhost",
        "127.0.0.1",
        "::1",
        "10.0.2.2", // Android emulator -> host loopback.
    )

    fun isSecureUrl(value: String?): Boolean {
        val raw = value?.trim() ?: return false
        val parsed = raw.toHttpUrlOrNull() ?: return false
        return isAllowedUrl(parsed)
    }

    fun isAllowedUrl(url: HttpUrl): Boolean = when (url.scheme) {
        "https" -> true
        "http" -> url.host in allowedHosts
        else -> false
    }

    /** Trim, parse, and normalize a server URL, or null when it is missing/invalid/insecure. */
    fun normalizeUrl(value: String?): String? {
        val raw = value?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return null
        val parsed = raw.toHttpUrlOrNull() ?: return null
        if (!isAllowedUrl(parsed)) return null
        return parsed.toString().trimEnd('/')
    }
}
