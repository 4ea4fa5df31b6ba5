/*
 * Supplies the application's Dagger component by wrapping the Application in an
 * ApplicationContextModule for AppComponentImpl.
 */
package app.hilt;

import android.app.Application;

import app.injection.AppComponentImpl;

import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

/** Creates the application component for the application's component manager. */
public final class ApplicationComponentBuilder implements ComponentSupplier {
    private final Application application;

    public ApplicationComponentBuilder(Application application) {
        this.application = application;
    }

    @Override
    public Object get() {
        // Each call builds a fresh component rather than returning a cached one.
        return new AppComponentImpl(new ApplicationContextModule(application));
    }
}
