package com.pritabex.app.data.api

import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the credentials of the session the request is tagged with (DynamicBaseUrlInterceptor or
 * IssuerBoundApiFactory set that tag). An issuer-bound request that asks for no authentication
 * goes out bare. A 401 to a request sent with that session's token signs that session out, if it
 * is still the stored one, and the 401 is passed on to the caller.
 */
@Singleton
class AuthInterceptor @Inject constructor(private val tokenStore: EncryptedSessionStore) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    val issuer = request.tag(IssuerBoundRequest::class.java)
    val session = request.tag(AuthSessionSnapshot::class.java) ?: tokenStore.currentAuthSession()
    val token = session.accessToken?.takeIf { it.isNotBlank() }
    if ((issuer != null && !issuer.authenticate) || token == null) return chain.proceed(request)
    val response = chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    if (response.code == 401) {
      tokenStore.invalidateAuthSessionIfCurrent(session, "Session expired — sign in again.", false)
    }
    return response
  }
}
