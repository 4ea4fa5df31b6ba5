package app.analytics.touch

import android.view.MotionEvent
import curtains.DispatchState
import curtains.TouchEventInterceptor

/**
 * The first commit's curtains touch interceptor over [owner]; [kind] selects whose it is. Kind 0
 * is [TouchActivityIntegration]'s, kept on every root window: each touch goes on to the window
 * as it came (what the integration did with a touch is not in the tree).
 */
class TouchInterceptor(private val owner: Any?, private val kind: Int) : TouchEventInterceptor {
    override fun intercept(motionEvent: MotionEvent, dispatch: (MotionEvent) -> DispatchState): DispatchState = when (kind) {
        0 -> dispatch(motionEvent)
        else -> throw IllegalArgumentException("No case $kind")
    }
}
