package app.injection;

import android.app.Application;

import app.hilt.ApplicationComponentBuilder;

import com.pritabex.app.PritaBexApp;
import com.pritabex.app.PritaBexApp_GeneratedInjector;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base for PritaBexApp. Its component manager is created eagerly when the instance is
 * constructed.
 */
public abstract class BaseHiltApplication extends Application implements GeneratedComponentManagerHolder {
    private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ApplicationComponentBuilder(this));
    private boolean injected = false;

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public final ApplicationComponentManager componentManager() {
        return this.componentManager;
    }

    public void hiltInternalInject() {
        if (!this.injected) {
            // The guard makes injection run once. The cast means only PritaBexApp may extend this
            // class.
            this.injected = true;
            ((PritaBexApp_GeneratedInjector) generatedComponent()).injectPritaBexApp((PritaBexApp) UnsafeCasts.unsafeCast(this));
        }
    }

    @Override
    public void onCreate() {
        // Injection runs before super.onCreate(), so injected fields such as workerFactory are set
        // before Application.onCreate executes.
        hiltInternalInject();
        super.onCreate();
    }
}
