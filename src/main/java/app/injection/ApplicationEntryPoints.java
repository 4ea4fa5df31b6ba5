/*
 * Collects the application-level contracts into one abstract base. These are the injectors for the
 * application class and the notification action receiver, the entry points used by the
 * incoming-file provider and the clip widget, Hilt's fragment context flag, and the builder entry
 * points for retained and service components. It declares nothing itself; a concrete subclass must
 * implement every method these interfaces require.
 */
package app.injection;

import com.pritabex.app.PritaBexApp_GeneratedInjector;
import com.pritabex.app.service.NotificationActionReceiver_GeneratedInjector;
import com.pritabex.app.util.OwnedIncomingFileProvider;
import com.pritabex.app.widget.RecentClipsWidgetProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

public abstract class ApplicationEntryPoints implements PritaBexApp_GeneratedInjector,
    NotificationActionReceiver_GeneratedInjector,
    OwnedIncomingFileProvider.OwnershipEntryPoint,
    RecentClipsWidgetProvider.WidgetEntryPoint,
    FragmentGetContextFix.FragmentGetContextFixEntryPoint,
    HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
    ServiceComponentManager.ServiceComponentBuilderEntryPoint,
    SingletonComponent,
    GeneratedComponent {
}
