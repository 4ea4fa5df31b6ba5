/*
 * Dispatches root-view attach and detach events by mode: mode 0 adds the owning integration's
 * touch interceptor to the view's window on attach and removes it on detach, and any other mode
 * hands the event to an analytics session. The target is cast by mode, so the mode given at
 * construction must match the target's type.
 */
package app.analytics.touch

import android.view.View
import app.analytics.AnalyticsSession
import app.analytics.api.SessionListener
import app.analytics.log.StringResourceHelper
import app.windows.WindowTools
import curtains.OnRootViewsChangedListener

/**
 * Reacts to a root view being attached or detached. Mode 0 keeps the touch interceptor of a
 * [TouchActivityIntegration] on the view's window; any other mode forwards to an [AnalyticsSession].
 */
public class RootViewListener(
    public val target: SessionListener,
    public val mode: Int,
) : OnRootViewsChangedListener {
    override fun onRootViewsChanged(view: View, attached: Boolean) {
        if (mode == 0) {
            // Precondition: in mode 0 the target must be a TouchActivityIntegration, and this cast
            // sits outside the try, so a mismatch throws instead of being logged.
            val integration = target as TouchActivityIntegration
            val interceptor = integration.touchInterceptor
            try {
                val window = WindowTools.findWindow(view)
                if (window != null) {
                    if (attached) {
                        // Checked first so repeated attach events do not add the interceptor
                        // twice.
                        if (!WindowTools.touchInterceptors(window).contains(interceptor)) {
                            WindowTools.touchInterceptors(window).add(interceptor)
                        }
                    } else {
                        WindowTools.touchInterceptors(window).remove(interceptor)
                    }
                }
            } catch (t: Throwable) {
                // Errors from window lookup or interceptor edits are logged and swallowed here.
                StringResourceHelper.logError(
                    "PostHogTouchActivityIntegration root view changed failed: ",
                    t,
                    '.',
                    integration.config.logger,
                )
            }
        } else {
            (target as AnalyticsSession).onRootViewChanged(view, attached)
        }
    }
}
