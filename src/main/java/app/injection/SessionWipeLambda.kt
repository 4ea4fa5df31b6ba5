/*
 * Runs one session task against the activity's tokenStore, chosen by caseIndex: loading a
 * snapshot, relaying notices, launching either of those on lifecycleScope, or wiping the local
 * session. Results reach the activity on the main thread.
 */
package app.injection

import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.pritabex.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.auth.ClipMismatchException
import widget.WidgetProjection
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.CancellationException

class SessionWipeLambda(
    private val caseIndex: Int,
    private val activity: MainActivity
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        when (caseIndex) {
            0 -> {
                try {
                    val snapshot = activity.tokenStore.snapshot()
                    withContext(Dispatchers.Main.immediate) {
                        activity.applySessionSnapshot(snapshot)
                    }
                } catch (e: Exception) {
                    // Cancellation has to propagate, or a cancelled load would be shown as a
                    // startup error.
                    if (e is CancellationException) throw e
                    // Reports the load failure on the main thread.
                    withContext(Dispatchers.Main.immediate) {
                        StartupLambda(0, activity)()
                    }
                }
            }
            1 -> {
                // Skips the flow's first emission, so only later notices reach onNotice; collect
                // suspends until the calling coroutine is cancelled.
                activity.tokenStore.notice.drop(1).collect { message ->
                    activity.onNotice(message)
                }
            }
            2 -> activity.lifecycleScope.launch { SessionWipeLambda(1, activity)(this) }
            3 -> activity.lifecycleScope.launch { startupRetryLoop(activity)(this) }
            else -> {
                val tokenStore = activity.tokenStore
                // Wipes the local session and reports whether the new epoch could be persisted.
                val success = synchronized(tokenStore.lock) {
                    // ushr 1 makes the value non-negative and coerceIn lifts 0 to 1, so the epoch
                    // is never zero; a raw -1 shifts to Long.MAX_VALUE and is clamped to the
                    // literal bound.
                    val epoch = (SecureRandom().nextLong() ushr 1).coerceIn(1L, 9223372036854775805L)
                    // Listeners run under the lock before any state changes, and iterating a copy
                    // keeps the loop intact if a listener alters the list.
                    tokenStore.listeners.toList().forEach { it() }
                    tokenStore.cachedSessionEpoch = epoch
                    tokenStore.epochState.value = tokenStore.epochState.value + 1L
                    // Keys are copied before cancelling so the map can be cleared afterwards; each
                    // job is cancelled with ClipMismatchException as the cause.
                    tokenStore.jobReferences.keys.toList().forEach { it.cancel(ClipMismatchException()) }
                    tokenStore.jobReferences.clear()
                    // Failures here and in the key deletion below are swallowed so the wipe goes
                    // on; only the epoch commit decides success.
                    runCatching {
                        NotificationManagerCompat.from(tokenStore.appContext).cancelAll()
                    }
                    WidgetProjection.refreshWidgets(tokenStore.appContext)
                    tokenStore.cachedPrefs = null
                    tokenStore.appContext.deleteSharedPreferences("pritabex_secure_prefs")
                    tokenStore.appContext.deleteSharedPreferences("pritabex_device_key_prefs")
                    runCatching {
                        val keyStore = KeyStore.getInstance("AndroidKeyStore")
                        keyStore.load(null)
                        keyStore.deleteEntry("_androidx_security_master_key_")
                    }
                    runCatching {
                        // commit() returning false fails check, so success is false.
                        check(tokenStore.prefs.edit().putLong("clipboard_session_epoch", epoch).commit())
                    }.isSuccess
                }
                withContext(Dispatchers.Main.immediate) {
                    activity.onLocalSessionReset(success)
                }
            }
        }
    }
}
