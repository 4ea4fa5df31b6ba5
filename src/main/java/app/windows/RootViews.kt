package app.windows

import app.windows.tracking.RootViewTracker

/** curtains 1.2.5's lazily installed root-view spy, as the analytics touch code reaches it. */
object RootViews {
    val tracker: Lazy<RootViewTracker> = lazy { RootViewTracker() }
}
