/*
 * Serves as the activity-level injector: it fills fields of five activity types from the singleton
 * component's providers, creates fragment, view and view-model component builders, and publishes
 * the view-model key map used by Hilt's view-model factory. It holds its singleton and retained
 * parents and a reference to itself, and passes them on unchanged. As a result, every child made
 * from one instance reads the same singleton providers. Both parents are required at construction,
 * and no method here replaces them.
 */
package app.injection;

import app.auth.EncryptedSessionStore;

import com.pritabex.app.MainActivity;
import com.pritabex.app.data.repository.BatchRepository;
import com.pritabex.app.data.repository.ClipboardRepository;
import com.pritabex.app.data.repository.DeviceRepository;
import com.pritabex.app.data.repository.FileRepository;
import com.pritabex.app.data.repository.SecureShareImportStore;
import com.pritabex.app.service.NotificationCopyActivity;
import com.pritabex.app.service.PasteToPritaBexActivity;
import com.pritabex.app.service.ShareReceiverActivity;
import com.pritabex.app.ui.clipboard.ClipboardViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.contacts.ContactsViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.devices.DevicesViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.files.FilesViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.onboarding.JoinViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.onboarding.SignInViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.remotefiles.RemoteFilesViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.savedclips.SavedClipsViewModel_HiltModules$KeyModule;
import com.pritabex.app.ui.settings.SettingsViewModel_HiltModules$KeyModule;
import com.pritabex.app.widget.CopyClipActivity;

import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;

import dagger.internal.LazyClassKeyMap;

import java.util.Collections;
import java.util.Map;

/**
 * Activity component implementation. Every injected value is read from AppComponentImpl's providers, and
 * nothing is constructed here.
 */
public final class ActivityComponentImpl extends MainActivityComponent {
  /**
   * Reference to this instance, handed to fragment builders as their activity component.
   */
  public final ActivityComponentImpl self = this;

  /**
   * Source of every value set in the inject methods below; all reads go through its provider
   * fields, so whether a value is shared or new is decided there.
   */
  public final AppComponentImpl singletonComponent;

  /**
   * Retained parent, passed only to the view-model and fragment builders created below.
   */
  public final ActivityRetainedComponentImpl activityRetainedComponent;

  /**
   * Stores both parents as given without checks; a null singleton component fails only when an
   * inject method first reads a provider.
   */
  public ActivityComponentImpl(AppComponentImpl singletonComponent,
      ActivityRetainedComponentImpl activityRetainedComponent) {
    this.singletonComponent = singletonComponent;
    this.activityRetainedComponent = activityRetainedComponent;
  }

  /**
   * Sets the session store and device repository on the activity; each cast narrows the provider's
   * Object result and would throw ClassCastException if a provider yielded another type.
   */
  @Override
  public void injectMainActivity(MainActivity activity) {
    AppComponentImpl singletonComponent = this.singletonComponent;
    activity.tokenStore = (EncryptedSessionStore) singletonComponent.tokenStoreProvider.get();
    activity.deviceRepository = (DeviceRepository) singletonComponent.deviceRepositoryProvider.get();
  }

  /**
   * Gives the activity the clipboard repository, then the session store; the paste and widget copy
   * activities below take the same pair.
   */
  @Override
  public void injectNotificationCopyActivity(NotificationCopyActivity activity) {
    AppComponentImpl singletonComponent = this.singletonComponent;
    activity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepositoryProvider.get();
    activity.tokenStore = (EncryptedSessionStore) singletonComponent.tokenStoreProvider.get();
  }

  @Override
  public void injectPasteToPritaBexActivity(PasteToPritaBexActivity activity) {
    AppComponentImpl singletonComponent = this.singletonComponent;
    activity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepositoryProvider.get();
    activity.tokenStore = (EncryptedSessionStore) singletonComponent.tokenStoreProvider.get();
  }

  /**
   * The widest injection here: six fields, from the file and batch repositories to the import
   * store and session store, each from its own singleton provider.
   */
  @Override
  public void injectShareReceiverActivity(ShareReceiverActivity activity) {
    AppComponentImpl singletonComponent = this.singletonComponent;
    activity.fileRepository = (FileRepository) singletonComponent.fileRepositoryProvider.get();
    activity.batchRepository = (BatchRepository) singletonComponent.batchRepositoryProvider.get();
    activity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepositoryProvider.get();
    activity.deviceRepository = (DeviceRepository) singletonComponent.deviceRepositoryProvider.get();
    activity.secureShareImportStore = (SecureShareImportStore) singletonComponent.secureShareImportStoreProvider.get();
    activity.tokenStore = (EncryptedSessionStore) singletonComponent.tokenStoreProvider.get();
  }

  @Override
  public void injectCopyClipActivity(CopyClipActivity activity) {
    AppComponentImpl singletonComponent = this.singletonComponent;
    activity.tokenStore = (EncryptedSessionStore) singletonComponent.tokenStoreProvider.get();
    activity.clipboardRepository = (ClipboardRepository) singletonComponent.clipboardRepositoryProvider.get();
  }

  @Override
  public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
    // Builds a new ViewModelComponentBuilderImpl and a new key map on every call, so two calls
    // return factories that share neither.
    return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelComponentBuilderImpl(singletonComponent, activityRetainedComponent));
  }

  @Override
  public ViewModelComponentBuilder getViewModelComponentBuilder() {
    // Also returns a new builder per call, given the same two parents as the factory above.
    return new ViewModelComponentBuilderImpl(singletonComponent, activityRetainedComponent);
  }

  @Override
  public FragmentComponentBuilder fragmentComponentBuilder() {
    // Fills the builder's three parent fields directly after constructing it, with self as the
    // activity component.
    FragmentComponentBuilderImpl builder = new FragmentComponentBuilderImpl();
    builder.singletonComponent = singletonComponent;
    builder.activityRetainedComponent = activityRetainedComponent;
    builder.activityComponent = self;
    return builder;
  }

  @Override
  public ViewComponentBuilder viewComponentBuilder() {
    // Unlike the other builders, the view builder is created with no parent components.
    return new ViewComponentBuilderImpl();
  }

  /**
   * Builds a map from nine view-model class-name strings to the Boolean each key module returns,
   * then wraps it so it is read-only and lazily keyed. A new map is made on every call.
   */
  @Override
  public Map getViewModelKeys() {
    Boolean clipboardKey = ClipboardViewModel_HiltModules$KeyModule.provide();
    // LinkedHashMap keeps the insertion order and is sized for the nine puts; a repeated key
    // string would replace the earlier entry.
    Map keys = new java.util.LinkedHashMap(9);
    keys.put("app.clipboard.ClipboardViewModel", clipboardKey);
    keys.put("app.ui.contacts.ContactInviteViewModel", ContactsViewModel_HiltModules$KeyModule.provide());
    keys.put("app.ui.compose.DeviceViewModel", DevicesViewModel_HiltModules$KeyModule.provide());
    keys.put("app.ui.files.FilesViewModel", FilesViewModel_HiltModules$KeyModule.provide());
    keys.put("app.join.JoinViewModel", JoinViewModel_HiltModules$KeyModule.provide());
    keys.put("app.ui.remotefiles.RemoteFilesViewModel", RemoteFilesViewModel_HiltModules$KeyModule.provide());
    keys.put("app.ui.savedclips.SavedClipsViewModel", SavedClipsViewModel_HiltModules$KeyModule.provide());
    keys.put("app.settings.SettingsViewModel", SettingsViewModel_HiltModules$KeyModule.provide());
    keys.put("app.join.SignInViewModel", SignInViewModel_HiltModules$KeyModule.provide());
    // After nine puts of distinct keys the map is never empty, so the unmodifiable wrapper is what
    // gets returned; callers cannot add or remove keys.
    Map map = keys.isEmpty() ? Collections.EMPTY_MAP : Collections.unmodifiableMap(keys);
    // LazyClassKeyMap.of takes the string-keyed map so entries can be looked up by class.
    return LazyClassKeyMap.of(map);
  }
}
