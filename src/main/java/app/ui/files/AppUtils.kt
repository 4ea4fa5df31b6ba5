package app.ui.files

import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import app.auth.ParsedAuthLink
import java.net.URI
import java.net.URLDecoder

object AppUtils {
    /** The trimmed value, or null when it is null or blank. */
    fun trimToNull(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }

    /** The name=value pairs of a URL query, decoded; later names win. */
    fun parseQuery(query: String): Map<String, String> =
        query.split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /** A web sign-in link (http(s)://server/auth?authId=…&s=…); its server is the link's origin. */
    fun parseDeepLink(link: String): ParsedAuthLink? {
        val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
        if (uri.host == null || !uri.path.orEmpty().trimEnd('/').endsWith("/auth")) return null
        val query = parseQuery(uri.rawQuery.orEmpty())
        val authId = query["authId"]?.takeIf { it.isNotEmpty() } ?: return null
        val secret = query["s"]?.takeIf { it.isNotEmpty() } ?: return null
        return ParsedAuthLink(authId, secret, "${uri.scheme}://${uri.rawAuthority}")
    }

    /** Registers [content], a composable lambda instance of a scope and a back stack entry, at [route]. */
    fun addScreen(builder: NavGraphBuilder, route: String, content: Any) =
        builder.composable(route) { (content as ComposableLambda)(this, it, currentComposer, 0) }
}
