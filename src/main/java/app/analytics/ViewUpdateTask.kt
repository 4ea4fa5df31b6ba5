package app.analytics

import app.replay.ReplayController

class ViewUpdateTask(val owner: AnalyticsSession, val mode: Int) : Runnable {
    /**
     * Replay and text are ignored; this always builds mode 3, which takes the else branch.
     */
    constructor(owner: AnalyticsSession, replay: ReplayController, text: String) : this(owner, 3)

    override fun run() {
        // Mode 0 redraws every attached view; modes 1 and 2 stop the owner, any other mode only while it is running.
        when (mode) {
            0 -> {
                // Every view attached to the owner is asked to redraw, including ones not
                // currently on screen.
                val views = owner.attachedViews.keys
                for (v in views) {
                    v.postInvalidate()
                }
            }
            1 -> {
                owner.stop()
            }
            2 -> {
                owner.stop()
            }
            else -> {
                if (owner.isRunning) {
                    owner.stop()
                }
            }
        }
    }
}
