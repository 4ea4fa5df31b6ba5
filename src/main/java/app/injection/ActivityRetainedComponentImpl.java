package app.injection;

import builders.ComponentBuilder;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;

import di.CachingProvider;
import di.ValueProvider;

public final class ActivityRetainedComponentImpl extends ActivityRetainedEntryPoints {
  public final ActivityRetainedComponentImpl self = this;

  public final AppGraph singletonComponent;

  public final ValueProvider lifecycleProvider;

  public ActivityRetainedComponentImpl(AppGraph singletonComponent) {
    this.singletonComponent = singletonComponent;
    // The provider is built per component, so each retained component holds its own wrapper.
    this.lifecycleProvider = CachingProvider.wrap(new ActivityRetainedLifecycleProvider());
  }

  @Override
  public ActivityComponentBuilder activityComponentBuilder() {
    // Returns a fresh builder on each call, with the singleton graph and this component set as
    // parents.
    ComponentBuilder builder = new ComponentBuilder();
    builder.singletonComponent = singletonComponent;
    builder.activityRetainedComponent = self;
    return builder;
  }

  @Override
  public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
    // The cast relies on the provider yielding an ActivityRetainedLifecycle.
    return (ActivityRetainedLifecycle) lifecycleProvider.get();
  }
}
