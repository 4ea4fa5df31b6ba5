/*
 * Installs one shared touch interceptor on the windows of the root views present at the first
 * session, then registers a mode-0 listener with the root-view tracker so later windows get it
 * too. A process-wide flag limits installation to one run, even across instances.
 */
package app.analytics.touch

import android.view.View
import app.analytics.api.Session
import app.analytics.api.SessionListener
import app.analytics.log.StringResourceHelper
import app.telemetry.TelemetryOptions
import app.windows.RootViews
import app.windows.WindowTools
import app.windows.tracking.RootViewTracker

/**
 * Installs the touch interceptor on every current root window and registers a listener
 * so that root views added later get it as well. Installation happens only once per process.
 */
public class TouchActivityIntegration(
    public val config: TelemetryOptions,
) : SessionListener {
    public val touchInterceptor: TouchInterceptor = TouchInterceptor(this, 0)
    public val rootViewListener: RootViewListener = RootViewListener(this, 0)

    override fun onSession(postHog: Session) {
        // The flag is set before the work, so a failure is only logged and is not retried on a
        // later session.
        if (!installed) {
            installed = true
            try {
                // toList() copies the root views so the loop walks a fixed snapshot.
                for (view in (RootViews.tracker.value as RootViewTracker).rootViews.toList()) {
                    val window = WindowTools.findWindow(view as View)
                    if (window != null && !WindowTools.touchInterceptors(window).contains(touchInterceptor)) {
                        WindowTools.touchInterceptors(window).add(touchInterceptor)
                    }
                }
                (RootViews.tracker.value as RootViewTracker).listeners.add(rootViewListener)
            } catch (t: Throwable) {
                StringResourceHelper.logError("PostHogTouchActivityIntegration install failed: ", t, '.', config.logger)
            }
        }
    }

    override fun onEnabledChanged(enabled: Boolean) {}

    public companion object {
        @Volatile
        @JvmField
        public var installed: Boolean = false
    }
}
