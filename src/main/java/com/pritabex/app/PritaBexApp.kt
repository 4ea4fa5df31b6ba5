package com.pritabex.app

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import app.auth.EncryptedSessionStore
import app.auth.SecurityServices
import app.injection.BaseHiltApplication
import com.posthog.PostHog
import app.async.SuspendAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** The application: its Hilt graph injects these fields, and WorkManager builds workers through [workerFactory]. */
class PritaBexApp : BaseHiltApplication(), Configuration.Provider {
    lateinit var workerFactory: HiltWorkerFactory
    lateinit var tokenStore: EncryptedSessionStore
    internal lateinit var secureStoreWarmer: SecurityServices

    /** The app's own work outside any screen. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // Applies the stored analytics switch once the start has settled (SuspendAction's
        // analytics kind waits 500 ms first and reports a failure instead of throwing it).
        appScope.launch(block = SuspendAction(null, this, null, ANALYTICS_INIT))
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    /** Applies the stored analytics switch (off until the user turns it on) to PostHog. */
    fun initializeAnalytics() {
        if (tokenStore.prefs.getBoolean("analytics_enabled", false)) PostHog.optIn() else PostHog.optOut()
    }

    private companion object {
        /** The kind SuspendAction runs [initializeAnalytics] for (its else branch). */
        const val ANALYTICS_INIT = 19
    }
}
