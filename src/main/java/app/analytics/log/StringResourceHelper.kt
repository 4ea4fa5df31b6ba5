package app.analytics.log

import com.posthog.internal.PostHogLogger

/** The first commit's shared string helpers, with the members that built callers use. */
object StringResourceHelper {
    /** Logs "[prefix][error][end]", as in "PostHogTouchActivityIntegration install failed: java.lang.X: y.". */
    @JvmStatic
    fun logError(prefix: String, error: Throwable, end: Char, logger: PostHogLogger) {
        logger.log(prefix + error + end)
    }
}
