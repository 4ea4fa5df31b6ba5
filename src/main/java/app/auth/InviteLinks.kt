/*
 * Reads an invite link as the join screen gets it: …/join?invite=<id>&secret=<secret>, with the
 * optional folder-key wrap secret in k and a scope.
 */
package app.auth

import app.trust.ApprovalCrypto
import java.net.URI
import java.net.URLDecoder

/** The link's server origin (scheme, host and port). */
internal fun originOf(link: String): String? = 
    runCatching { URI(link.trim()).let { ApprovalCrypto.canonicalOrigin("${it.scheme}://${it.rawAuthority}") } }.getOrNull()

internal fun parseInvite(input: String): ParsedInvite? {
    val uri = runCatching { URI(input.trim()) }.getOrNull() ?: return null
    if (uri.scheme == null || uri.host == null) return null
    val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val inviteId = query["invite"]?.takeIf { it.isNotBlank() } ?: return null
    return ParsedInvite(inviteId, query["secret"].orEmpty(), query["k"]?.takeIf { it.isNotBlank() }, query["scope"])
}
