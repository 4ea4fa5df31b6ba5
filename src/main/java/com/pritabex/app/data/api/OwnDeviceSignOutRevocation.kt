package com.pritabex.app.data.api

import app.auth.AuthSessionSnapshot
import app.auth.EncryptedSessionStore
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Sign-out revokes this device against an owned snapshot, not the current slot.
 */
@Singleton
class OwnDeviceSignOutRevocation @Inject constructor(private val tokenStore: EncryptedSessionStore) {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  internal fun revoke(leaving: AuthSessionSnapshot): String {
    // A synchronous commit tells whether the stored sign-out reached disk.
    val durable = synchronized(tokenStore.lock) {
      runCatching { tokenStore.prefs.edit().commit() }.getOrDefault(false)
    }
    if (!durable) {
      report("sign_out_not_durable")
      return "sign_out_not_durable"
    }
    return revokeOwnDeviceAfterSignOut(leaving, { tokenStore.currentAuthSession().sameCredentials(leaving) })
      .also { dispatchSignOutDiagnostic(it, ::report, ::recordAccountScopeBreadcrumb) }
  }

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
