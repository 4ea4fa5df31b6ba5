/*
 * Reads what the user pastes on the join screen: an invite link (…/join?invite=<id>, with the
 * optional folder-key wrap secret in k, a secret in s and a scope) or a bare invite code.
 */
package app.auth

import app.trust.ApprovalCrypto
import java.net.URI
import java.net.URLDecoder

/** The link's server origin (scheme, host and port). */
internal fun originOf(link: String): String? = 
    runCatching { URI(link.trim()).let { ApprovalCrypto.canonicalOrigin("${it.scheme}://${it.rawAuthority}") } }.getOrNull()

internal fun parseLink(input: String): ParsedInvite? {
    val uri = runCatching { URI(input.trim()) }.getOrNull() ?: return null
    if (uri.scheme == null || uri.host == null) return null
    val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val inviteId = query["invite"]?.takeIf { it.isNotBlank() } ?: return null
    return ParsedInvite(inviteId, query["s"].orEmpty(), query["k"]?.takeIf { it.isNotBlank() }, query["scope"])
}

/** The trimmed input when it has the form of an invite code (letters, digits and dashes). */
internal fun validInviteCode(input: String): String? = input.trim().takeIf { Regex("[A-Za-z0-9-]{6,64}").matches(it) }
