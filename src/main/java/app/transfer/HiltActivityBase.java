/*
 * Base activity that connects NotificationCopyActivity to Hilt. The constructor registers an
 * ActivityInjector, which calls inject once a context exists, and inject gets the generated
 * component through componentManager. onCreate then links the component's saved-state holder to
 * the default view-model extras, and onDestroy clears it. Because the constructor casts this to
 * NotificationCopyActivity, creating any other subclass throws ClassCastException.
 */
package app.transfer;

import android.os.Bundle;

import com.pritabex.app.service.NotificationCopyActivity;
import com.pritabex.app.service.NotificationCopyActivity_GeneratedInjector;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/** Hilt base of NotificationCopyActivity: builds the activity component lazily and injects once the context is available. */
public abstract class HiltActivityBase extends ComponentActivity implements GeneratedComponentManagerHolder {
/**
 * Lock that guards the one-time creation of componentManager.
 */
private final Object componentManagerLock = new Object();
/**
 * Declared volatile so the double-checked read in componentManager sees a fully built instance.
 */
private volatile ActivityComponentManager componentManager;
/**
 * Set before injecting, so later calls to inject do nothing.
 */
private boolean injected = false;
public HiltActivityBase() {
    addOnContextAvailableListener(new ActivityInjector((NotificationCopyActivity) this, 0));
}
@Override public final ActivityComponentManager componentManager() { if (componentManager == null) { synchronized (componentManagerLock) { if (componentManager == null) { componentManager = createComponentManager(); } } } return componentManager; }
public ActivityComponentManager createComponentManager() { return new ActivityComponentManager(this); }
@Override public final Object generatedComponent() { return componentManager().generatedComponent(); }
@Override public ViewModelProvider.Factory getDefaultViewModelProviderFactory() { return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory()); }
public void inject() { if (!injected) { injected = true; ((NotificationCopyActivity_GeneratedInjector) generatedComponent())
    .injectNotificationCopyActivity((NotificationCopyActivity) UnsafeCasts.unsafeCast(this));
 } }
/**
 * The holder is assigned only when the Application is a Hilt component holder. Otherwise it stays
 * null, which is why onDestroy checks it before clearing.
 */
@Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); if (getApplication() instanceof GeneratedComponentManager) { savedStateHandleHolder = componentManager().getSavedStateHandleHolder(); if (savedStateHandleHolder.isInvalid()) { savedStateHandleHolder.setExtras(getDefaultViewModelCreationExtras()); } } }
@Override public void onDestroy() { super.onDestroy(); if (savedStateHandleHolder != null) { savedStateHandleHolder.clear(); } }
private SavedStateHandleHolder savedStateHandleHolder;
}
