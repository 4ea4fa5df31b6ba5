/*
 * Builds a PritaBexApi bound to one server URL with its own OkHttp client. Before each request,
 * the client checks that the optional operation is still current and the given session is still
 * valid. It then tags the request with that session and an IssuerBoundRequest, so AuthInterceptor,
 * which runs next, sees both.
 */
package com.pritabex.app.data.api

import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import app.auth.SecureUrls
import app.auth.SessionHolder
import java.io.IOException
import javax.inject.Inject
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One endpoint, one OkHttp client, one Retrofit Service.
 */
class IssuerBoundApiFactory @Inject constructor(
  private val tokenStore: EncryptedSessionStore,
  private val authInterceptor: AuthInterceptor,
) {
  internal fun create(
    serverUrl: String,
    session: AuthSessionSnapshot,
    authenticate: Boolean,
    operation: SessionHolder? = null,
  ): PritaBexApi {
    require(SecureUrls.isSecureUrl(serverUrl)) { "Server endpoint is not allowed" }
    // Redirects are off, so a response cannot move the call to another host.
    val client = OkHttpClient.Builder()
      .followRedirects(false)
      .followSslRedirects(false)
      .addInterceptor(
        Interceptor {
          if (operation != null && !tokenStore.isOperationCurrent(operation)) {
            throw IOException("onboarding_operation_changed")
          }
          tokenStore.requireAuthSession(session)
          it.proceed(
            it.request()
              .newBuilder()
              .tag(AuthSessionSnapshot::class.java, session)
              .tag(IssuerBoundRequest::class.java, IssuerBoundRequest(serverUrl, authenticate))
              .build(),
          )
        },
      )
      .addInterceptor(authInterceptor)
      .build()
    return Retrofit.Builder()
      .baseUrl("${serverUrl.trimEnd('/')}/")
      .client(client)
      .addConverterFactory(GsonConverterFactory.create())
      .build()
      .create(PritaBexApi::class.java)
  }
}
