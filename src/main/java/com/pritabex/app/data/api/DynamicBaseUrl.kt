@file:JvmName("DynamicBaseUrlInterceptorKt")

package com.pritabex.app.data.api

import app.auth.SecureUrls
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Rewrites only the request authority, preserving the generated path and
 * query exactly.
 */
@Throws(IOException::class)
fun resolveDynamicBaseUrl(originalUrl: HttpUrl, storedUrl: String?): HttpUrl {
  val stored = storedUrl?.trimEnd('/')?.toHttpUrlOrNull()
  if (!storedUrl.isNullOrBlank() && (stored == null || !SecureUrls.isAllowedUrl(stored))) {
    throw IOException("Configured server endpoint is not allowed")
  }
  // Only requests addressed to the placeholder host are redirected.
  if (stored == null || originalUrl.host != "placeholder.local") return originalUrl
  return originalUrl
    .newBuilder()
    .scheme(stored.scheme)
    .host(stored.host)
    .port(stored.port)
    .build()
}
