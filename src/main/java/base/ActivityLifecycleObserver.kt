package base

import androidx.lifecycle.DefaultLifecycleObserver
import app.injection.BaseHiltActivity

/** Observes [owner]'s lifecycle; NotificationRouteResetAction (kind 1) adds one per call. */
class ActivityLifecycleObserver(val owner: BaseHiltActivity) : DefaultLifecycleObserver
