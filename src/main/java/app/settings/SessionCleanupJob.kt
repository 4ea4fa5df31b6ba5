package app.settings

import app.auth.AuthSessionSnapshot
import app.diagnostics.SentryScopeCallback
import app.ui.files.SendTransferLambda
import com.pritabex.app.R
import com.pritabex.app.data.repository.CacheClearResult
import com.pritabex.app.data.repository.UploadRequestBlock
import io.sentry.k4_2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SessionCleanupJob(
    private val mode: Int,
    private val owner: SettingsViewModel,
    private val session: AuthSessionSnapshot,
) {
    suspend fun run() {
        // Mode 0 only clears the cache. Every other value runs the sign-out cleanup below.
        if (mode == 0) {
            // Clears the cache on the IO dispatcher and hands the result on under the
            // same session; any failure falls back to the plain callback.
            val store = owner.tokenStore
            try {
                store.requireCurrentAuthSession(session)
                val repo = owner.fileRepository
                val result = withContext(
                    Dispatchers.IO,
                    UploadRequestBlock(session, repo, null, 4),
                ) as CacheClearResult
                store.withAuthSession<Unit>(
                    session,
                    SendTransferLambda(10, owner, result),
                )
                return
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                store.withAuthSession<Unit>(session, JournalResult(owner, 19))
                return
            }
        }

        val androidContext = owner.appContext
        try {
            owner.tokenStore.requireCurrentAuthSession(session)
            owner.pushTokenRegistrar.registerToken(null, session)
            val fileCleanupSucceeded = owner.performSync(session, androidContext, JournalResult(owner, 21))
            // Revocation runs only when the file cleanup reported success.
            if (fileCleanupSucceeded) {
                owner.signOutRevocation.revokeInBackground(session)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // When no valid session remains, the failure ends quietly with no error shown.
            if (owner.validSession() == null) return

            k4_2.i(SentryScopeCallback(13))
            // Clearing isLoggingOut lets the user retry after the error.
            owner.state.value = owner.state.value.copy(
                cleanupError = androidContext.getString(R.string.settings_cleanup_failed),
                isLoggingOut = false,
            )
        }
    }
}
