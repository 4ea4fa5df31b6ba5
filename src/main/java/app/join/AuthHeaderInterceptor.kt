/*
 * Adds a bearer Authorization header to every outgoing OkHttp request, and an X-Device-Id header
 * only when a device id was given.
 */
package app.join

import okhttp3.Interceptor
import okhttp3.Response

internal class AuthHeaderInterceptor(
    private val token: String,
    private val deviceId: String?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $token")
            .apply { deviceId?.let { header("X-Device-Id", it) } }
            .build()
        return chain.proceed(request)
    }
}
