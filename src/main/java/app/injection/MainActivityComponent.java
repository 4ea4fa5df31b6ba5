/*
 * Abstract base that combines the activity component contract with the generated injectors for
 * MainActivity, NotificationCopyActivity, PasteToPritaBexActivity, ShareReceiverActivity and
 * CopyClipActivity. It also includes the view-model factory entry points and the fragment and view
 * builder entry points. ActivityComponentImpl is final and concrete, so any injector interface
 * added here must get its inject method there.
 */
package app.injection;

import com.pritabex.app.MainActivity_GeneratedInjector;
import com.pritabex.app.service.NotificationCopyActivity_GeneratedInjector;
import com.pritabex.app.service.PasteToPritaBexActivity_GeneratedInjector;
import com.pritabex.app.service.ShareReceiverActivity_GeneratedInjector;
import com.pritabex.app.widget.CopyClipActivity_GeneratedInjector;

import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.internal.GeneratedComponent;

public abstract class MainActivityComponent implements MainActivity_GeneratedInjector,
    NotificationCopyActivity_GeneratedInjector,
    PasteToPritaBexActivity_GeneratedInjector,
    ShareReceiverActivity_GeneratedInjector,
    CopyClipActivity_GeneratedInjector,
    ActivityComponent,
    DefaultViewModelFactories.ActivityEntryPoint,
    HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
    FragmentComponentManager.FragmentComponentBuilderEntryPoint,
    ViewComponentManager.ViewComponentBuilderEntryPoint,
    GeneratedComponent {
}
