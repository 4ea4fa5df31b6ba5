/*
 * Fragment-scope component that creates view-with-fragment builders and passes view-model factory
 * creation to its parent activity component. Fragments therefore use the same key map and builder
 * parents as their activity.
 */
package app.injection;

import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public final class FragmentComponentImpl extends FragmentEntryPoints {
  public final ActivityComponentImpl activityComponent;

  public FragmentComponentImpl(AppComponentImpl singletonComponent,
      ActivityRetainedComponentImpl activityRetainedComponent, ActivityComponentImpl activityComponent) {
    this.activityComponent = activityComponent;
  }

  @Override
  public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
    return new ViewComponentBuilderImpl();
  }

  @Override
  public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
    // Because of this delegation, each call builds a fresh factory through ActivityComponentImpl.
    return this.activityComponent.getHiltInternalFactoryFactory();
  }
}
