package app.auth

import java.net.URI

/** The trimmed input when it is an http(s) link with an invite parameter, else null. */
fun parseLink(input: String): String? {
    val text = input.trim()
    val uri = runCatching { URI(text) }.getOrNull() ?: return null
    if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank()) return null
    return text.takeIf { uri.rawQuery.orEmpty().split('&').any { it.startsWith("invite=") && it.length > 7 } }
}

/** The trimmed input when it has the form of an invite code (6 to 64 letters, digits or dashes), else null. */
fun validInviteCode(input: String): String? = input.trim().takeIf { Regex("[A-Za-z0-9-]{6,64}").matches(it) }
