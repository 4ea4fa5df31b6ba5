/*
 * Chooses the server for each request after checking the session. A session snapshot tagged on the
 * request wins over the store's current one, and an Account tag adds an identity check. The
 * request leaves with its authority rewritten and the used session tagged for later interceptors.
 */
package com.pritabex.app.data.api

import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.auth.ClipMismatchException
import app.auth.EncryptedSessionStore
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/** Rewrites the authority of every request to the configured server URL */
@Singleton
class DynamicBaseUrlInterceptor
@Inject
constructor(private val tokenStore: EncryptedSessionStore) : Interceptor {
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    // A tagged session snapshot wins over the store's current one.
    val tagged = request.tag(AuthSessionSnapshot::class.java)
    val account = request.tag(Account::class.java)
    val session = tagged ?: tokenStore.currentAuthSession()
    tokenStore.requireAuthSession(session)
    if (account != null) {
      try {
        tokenStore.requireIdentity(account)
      } catch (e: ClipMismatchException) {
        throw IOException("clipboard_session_changed", e)
      }
    }
    // Takes the first non-null of the tagged snapshot's URL, the account's relay and the session's
    // URL.
    val stored = tagged?.serverUrl ?: if (account != null) account.relay else session.serverUrl
    return chain.proceed(
      request.newBuilder()
        .url(resolveDynamicBaseUrl(request.url, stored?.trimEnd('/')))
        .tag(AuthSessionSnapshot::class.java, session)
        .build(),
    )
  }
}
