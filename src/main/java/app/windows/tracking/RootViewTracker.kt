package app.windows.tracking

import android.view.View
import curtains.Curtains
import curtains.OnRootViewsChangedListener

/** The app's root views as curtains 1.2.5 tracks them. */
class RootViewTracker {
    /** A copy of the root views attached now (`Curtains.rootViews`). */
    val rootViews: List<View> get() = Curtains.rootViews

    /** The live list of listeners told of each root view attached or detached (`Curtains.onRootViewsChangedListeners`). */
    val listeners: MutableList<OnRootViewsChangedListener> get() = Curtains.onRootViewsChangedListeners
}
