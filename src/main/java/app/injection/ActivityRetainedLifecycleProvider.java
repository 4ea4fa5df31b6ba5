package app.injection;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;

import di.ValueProvider;

/**
 * Supplies the retained lifecycle from Hilt's factory. ActivityRetainedComponentImpl wraps it in
 * CachingProvider.
 */
public final class ActivityRetainedLifecycleProvider implements ValueProvider {
  @Override
  public Object get() {
    return ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();
  }
}
