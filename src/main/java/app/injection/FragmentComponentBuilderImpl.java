/*
 * Builds a fragment's Dagger component. Whoever creates the builder fills the three
 * parent-component fields directly, fragment() records the fragment, and build() passes the
 * parents to FragmentComponentImpl.
 */
package app.injection;

import androidx.fragment.app.Fragment;

import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.internal.Preconditions;

/** Builds a fragment component under its activity's components. */
public final class FragmentComponentBuilderImpl implements FragmentComponentBuilder {
    public AppComponentImpl singletonComponent;
    public ActivityRetainedComponentImpl activityRetainedComponent;
    public ActivityComponentImpl activityComponent;
    public Fragment fragment;

    @Override
    public FragmentComponentBuilderImpl fragment(Fragment fragment) {
        // A null fragment is rejected here, and build() throws if fragment() was never called.
        this.fragment = Preconditions.checkNotNull(fragment);
        return this;
    }

    @Override
    public FragmentComponent build() {
        Preconditions.checkBuilderRequirement(fragment, Fragment.class);
        return new FragmentComponentImpl(singletonComponent, activityRetainedComponent, activityComponent);
    }
}
