/*
 * Retained-scope component that holds the singleton parent and a lifecycle that is created lazily
 * and then cached. It creates activity component builders that point back to both.
 */
package app.injection;

import builders.ComponentBuilder;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

public final class ActivityRetainedComponentImpl extends ActivityRetainedEntryPoints {
  public final ActivityRetainedComponentImpl self = this;

  public final AppComponentImpl singletonComponent;

  public final Provider lifecycleProvider;

  public ActivityRetainedComponentImpl(AppComponentImpl singletonComponent) {
    this.singletonComponent = singletonComponent;
    // DoubleCheck.provider caches the first result, so every getActivityRetainedLifecycle call on
    // this instance returns the same lifecycle object.
    this.lifecycleProvider = DoubleCheck.provider(new ActivityRetainedLifecycleProvider());
  }

  @Override
  public ActivityComponentBuilder activityComponentBuilder() {
    // A new builder per call, carrying this component as its retained parent.
    ComponentBuilder builder = new ComponentBuilder();
    builder.singletonComponent = singletonComponent;
    builder.activityRetainedComponent = self;
    return builder;
  }

  @Override
  public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
    return (ActivityRetainedLifecycle) lifecycleProvider.get();
  }
}
