/*
 * Revokes a signed-out device on its own server and reports the outcome. revoke first forces a
 * synchronous commit of the session preferences and stops if that fails. It then passes the
 * leaving snapshot to revokeOwnDeviceAfterSignOut, which skips the call while that snapshot still
 * matches the stored session. Otherwise it sends revokeDevice on a one-off client carrying the
 * leaving token. dispatchSignOutDiagnostic turns the returned code into a Sentry breadcrumb,
 * nothing, or a report.
 */
package com.pritabex.app.data.api

import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.model.DeviceRevokeRequest
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import javax.inject.Inject
import java.io.IOException
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sign-out revokes this device against an owned snapshot, not the current slot.
 */
@Singleton
class OwnDeviceSignOutRevocation @Inject constructor(private val tokenStore: EncryptedSessionStore) {
  /**
   * SupervisorJob keeps one failed background revoke from cancelling the scope for later ones.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  internal fun revoke(leaving: AuthSessionSnapshot): String {
    // A synchronous commit tells whether the stored sign-out reached disk.
    val durable = synchronized(tokenStore.lock) {
      // The commit runs while holding tokenStore.lock, and a thrown exception counts as false,
      // just like a failed commit.
      runCatching { tokenStore.prefs.edit().commit() }.getOrDefault(false)
    }
    if (!durable) {
      report("sign_out_not_durable")
      return "sign_out_not_durable"
    }
    // The check is deferred into a lambda, so the comparison uses whatever session is stored when
    // the revoke runs.
    return revokeOwnDeviceAfterSignOut(leaving, { tokenStore.currentAuthSession().sameCredentials(leaving) })
      .also { dispatchSignOutDiagnostic(it, ::report, ::recordAccountScopeBreadcrumb) }
  }

  /**
   * The caller returns at once, and the result code is seen only by the diagnostic dispatch.
   */
  fun revokeInBackground(leaving: AuthSessionSnapshot) { scope.launch { revoke(leaving) } }

  private fun recordAccountScopeBreadcrumb() {
    try {
      Sentry.addBreadcrumb(
        Breadcrumb().apply {
          category = "auth"
          message = "android_sign_out_revoke: revoked_account_scope"
          level = SentryLevel.INFO
        },
      )
    } catch (ignored: Exception) {
    }
  }

  /**
   * The fingerprint makes each cause code its own Sentry issue. Failures inside Sentry are
   * swallowed, so reporting cannot break sign-out.
   */
  private fun report(cause: String) {
    try {
      Sentry.withScope { scope ->
        scope.setFingerprint(listOf("android_sign_out_revoke_failed", cause))
        scope.setTag("area", "auth")
        Sentry.captureMessage("android_sign_out_revoke_failed: $cause", SentryLevel.WARNING)
      }
    } catch (ignored: Exception) {
    }
  }
}

/**
 * Revokes the leaving device on its own server with the leaving session's token, unless that
 * session is still the stored one. Returns the diagnostic code of the outcome.
 */
internal fun revokeOwnDeviceAfterSignOut(leaving: AuthSessionSnapshot, stillCurrent: () -> Boolean): String {
  // Revoking here would cut off the session that is still stored and in use.
  if (stillCurrent()) return "session_still_current"
  val server = leaving.serverUrl?.takeIf { it.isNotBlank() }
  val token = leaving.accessToken?.takeIf { it.isNotBlank() }
  val deviceId = leaving.deviceId?.takeIf { it.isNotBlank() }
  // Blank values count as missing, so no request is sent unless all three are present.
  if (server == null || token == null || deviceId == null) return "sign_out_credentials_missing"
  // A fresh client with only a header interceptor, so the leaving token is sent rather than any
  // stored one. Redirects are off, as in the other clients.
  val client = OkHttpClient.Builder()
    .followRedirects(false)
    .followSslRedirects(false)
    .addInterceptor { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
    .build()
  val api = Retrofit.Builder()
    .baseUrl("${server.trimEnd('/')}/")
    .client(client)
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(PritaBexApi::class.java)
  return try {
    // runBlocking waits on the suspend call. revokeInBackground runs this on Dispatchers.IO, but a
    // direct revoke call blocks its own thread.
    val response = runBlocking { api.revokeDevice(deviceId, DeviceRevokeRequest("sign_out")) }
    // For example, 204 gives revoked_account_scope, 401 or 404 gives already_revoked, and 500
    // gives revoke_http_500. Only IOException is caught; other exceptions propagate.
    when (response.code()) {
      in 200..299 -> "revoked_account_scope"
      401, 404 -> "already_revoked"
      else -> "revoke_http_${response.code()}"
    }
  } catch (e: IOException) {
    "revoke_transport"
  }
}

/** A revoke leaves a breadcrumb; a device already gone needs nothing; every other code is reported. */
internal fun dispatchSignOutDiagnostic(code: String, report: (String) -> Unit, breadcrumb: () -> Unit) {
  when (code) {
    "revoked_account_scope" -> breadcrumb()
    "already_revoked" -> Unit
    else -> report(code)
  }
}
