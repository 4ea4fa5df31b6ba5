package app.analytics

import android.view.View
import app.analytics.api.Session
import app.analytics.api.SessionListener
import java.util.WeakHashMap

/**
 * The screen-recording side of an analytics session, as [ViewUpdateTask] and
 * `touch.RootViewListener` reach it: the root views it watches ([attachedViews], held weakly
 * so a closed window is not kept) and whether it is recording ([isRunning]).
 */
class AnalyticsSession : SessionListener {
    val attachedViews: MutableMap<View, Boolean> = WeakHashMap()

    @Volatile
    var isRunning: Boolean = false
        private set

    /** A delivered session starts the recording. */
    override fun onSession(session: Session) {
        isRunning = true
    }

    /** Analytics switched off stops the recording. */
    override fun onEnabledChanged(enabled: Boolean) {
        if (!enabled) stop()
    }

    /** A root view attached is watched from now on; a detached one no longer. */
    fun onRootViewChanged(view: View, attached: Boolean) {
        if (attached) attachedViews[view] = true else attachedViews.remove(view)
    }

    fun stop() {
        isRunning = false
    }
}
