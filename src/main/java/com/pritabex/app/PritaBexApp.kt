package com.pritabex.app

import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import app.auth.EncryptedSessionStore
import app.auth.SecurityServices
import app.injection.BaseHiltApplication
import com.posthog.PostHog

/** The application: its Hilt graph injects these fields, and WorkManager builds workers through [workerFactory]. */
class PritaBexApp : BaseHiltApplication(), Configuration.Provider {
    lateinit var workerFactory: HiltWorkerFactory
    lateinit var tokenStore: EncryptedSessionStore
    internal lateinit var secureStoreWarmer: SecurityServices

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().setWorkerFactory(workerFactory).build()

    /** Applies the stored analytics switch (off until the user turns it on) to PostHog. */
    fun initializeAnalytics() {
        if (tokenStore.prefs.getBoolean("analytics_enabled", false)) PostHog.optIn() else PostHog.optOut()
    }
}
