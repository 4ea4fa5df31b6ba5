/*
 * Hilt's builder for the activity component: activity() records the activity, and build() creates
 * the component from the application and activity-retained components held in the public fields.
 */
package builders;

import android.app.Activity;

import app.injection.ActivityComponentImpl;
import app.injection.ActivityRetainedComponentImpl;
import app.injection.AppComponentImpl;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.internal.Preconditions;

/** Builds an activity component under the application and activity-retained components. */
public final class ComponentBuilder implements ActivityComponentBuilder {
    public AppComponentImpl singletonComponent;
    public ActivityRetainedComponentImpl activityRetainedComponent;
    public Activity activity;

    @Override
    public ComponentBuilder activity(Activity activity) {
        this.activity = Preconditions.checkNotNull(activity);
        return this;
    }

    @Override
    public ActivityComponent build() {
        // Throws IllegalStateException when activity() was never called; the two parent fields are
        // not checked, so they must be set before build.
        Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new ActivityComponentImpl(singletonComponent, activityRetainedComponent);
    }
}
