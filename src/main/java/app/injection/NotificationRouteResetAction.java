/*
 * A no-argument callback whose kind picks one of two actions. Kind 0 clears MainActivity's pending
 * notification route and destination; any other kind registers an ActivityLifecycleObserver on the
 * owner's lifecycle.
 */
package app.injection;

import base.ActivityLifecycleObserver;

import com.pritabex.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NotificationRouteResetAction implements Function0 {
    public NotificationRouteResetAction(BaseHiltActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    public final BaseHiltActivity owner;
    public final int kind;
    @Override
    public final Object invoke() {
        // kind selects which of the merged lambda bodies runs
        switch (this.kind) {
            case 0:
                {
                    // The cast requires a kind-0 instance to be built with a MainActivity owner;
                    // any other BaseHiltActivity throws ClassCastException here.
                    MainActivity activity = (MainActivity) this.owner;
                    activity.pendingNotificationRoute.setValue(null);
                    activity.pendingNotificationDestination.setValue(null);
                    return Unit.INSTANCE;
                }
            default:
                {
                    BaseHiltActivity owner = this.owner;
                    // A new observer is made on each invocation, so running this twice registers
                    // two observers.
                    owner.getLifecycle().addObserver(new ActivityLifecycleObserver(owner));
                    return Unit.INSTANCE;
                }
        }
    }
}
