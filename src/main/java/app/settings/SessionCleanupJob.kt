/*
 * Runs one of two cleanups bound to a captured session: mode 0 clears the file cache, and any
 * other mode performs logout cleanup. Both paths check the session first and rethrow cancellation.
 * On failure, the cache path falls back to a click action, while the logout path reports to Sentry
 * and sets logoutError.
 */
package app.settings

import app.auth.AuthSessionSnapshot
import com.pritabex.app.R
import com.pritabex.app.data.api.ErrorReportAction
import com.pritabex.app.data.repository.CacheClearResult
import com.pritabex.app.data.repository.UploadRequestBlock
import io.sentry.Sentry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SessionCleanupJob(
    private val mode: Int,
    private val owner: SettingsViewModel,
    private val session: AuthSessionSnapshot,
) {
    suspend fun run() {
        if (mode == 0) {
            // Clears the cache on the IO dispatcher and hands the result on under the
            // same session; any failure falls back to the plain callback.
            val store = owner.tokenStore
            try {
                store.requireCurrentAuthSession(session)
                val repo = owner.fileRepository
                // UploadRequestBlock runs as the withContext block on Dispatchers.IO, and its
                // result is cast to CacheClearResult.
                val result = withContext(
                    Dispatchers.IO,
                    UploadRequestBlock(session, repo, null, 4),
                ) as CacheClearResult
                // The freed-space result is shown only through runIfCurrentAuthSession, under the
                // same session that started the clear.
                store.runIfCurrentAuthSession(session) { owner.showCacheFreed(result) }
                return
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                store.runIfCurrentAuthSession(session, SettingsClickAction(owner, 19))
                return
            }
        }

        val androidContext = owner.appContext
        try {
            owner.tokenStore.requireCurrentAuthSession(session)
            // The push token is registered as null for this session before file cleanup starts.
            owner.pushTokenRegistrar.registerToken(null, session)
            val fileCleanupSucceeded = owner.performSync(session, androidContext, SettingsClickAction(owner, 21))
            // Revocation starts only when performSync reports that file cleanup succeeded.
            if (fileCleanupSucceeded) {
                owner.signOutRevocation.revokeInBackground(session)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // When no valid session is left, the exception is dropped without being reported or
            // shown.
            if (owner.validSession() == null) return

            Sentry.withScope(ErrorReportAction("settings_cleanup_failed", 13))
            owner.state.value = owner.state.value.copy(
                logoutError = androidContext.getString(R.string.settings_cleanup_failed),
            )
        }
    }
}
