package app.windows

import android.view.View
import android.view.Window
import curtains.TouchEventInterceptor
import curtains.phoneWindow
import curtains.touchEventInterceptors

/** curtains 1.2.5's window calls, as the analytics touch code reaches them. */
object WindowTools {
    /** The phone window [view] is the root of, if any (`View.phoneWindow`). */
    fun findWindow(view: View): Window? = view.phoneWindow

    /** The live list of touch interceptors of [window] (`Window.touchEventInterceptors`). */
    fun touchInterceptors(window: Window): MutableList<TouchEventInterceptor> = window.touchEventInterceptors
}
