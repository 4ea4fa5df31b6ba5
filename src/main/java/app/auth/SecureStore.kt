package app.auth

import android.util.Log
import io.sentry.Sentry
import java.util.concurrent.ConcurrentHashMap

internal object SecureStore {
    /** One warning per failing store, per process. */
    private val warnedStores = ConcurrentHashMap.newKeySet<String>()

    fun reportWarmFailure(store: String, error: Throwable) {
        val key = "secure-store-warm-failed-$store"
        if (!warnedStores.add(key)) return
        runCatching {
            Log.w("PritaBex/SecureStore", "[$store] open failed: ${error.javaClass.simpleName}")
            Sentry.withScope { scope ->
                scope.setFingerprint(listOf(key))
                scope.setTag("secure_store", store)
                Sentry.captureException(error)
            }
        }
    }

    /**
     * Runs the open lambda of a secure store and reports its failure, whether it throws or
     * returns a failed Result.
     */
    fun openWithReport(store: String, open: () -> Result<*>?) {
        runCatching(open).onFailure { reportWarmFailure(store, it) }
            .onSuccess { it?.onFailure { cause -> reportWarmFailure(store, cause) } }
    }
}
