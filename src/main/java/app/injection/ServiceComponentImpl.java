/*
 * Service-scope component that injects two services from the singleton component. The sync
 * foreground service gets only the session store; the messaging service gets the push-token
 * registrar, the transfer notifier and the session store. Apart from the singleton parent it holds
 * no state and builds no child components.
 */
package app.injection;

import com.pritabex.app.service.SyncForegroundService;
import com.pritabex.app.service.SyncForegroundService_GeneratedInjector;
import com.pritabex.app.service.PritaBexMessagingService;
import com.pritabex.app.service.PritaBexMessagingService_GeneratedInjector;

import app.auth.EncryptedSessionStore;
import app.transfer.PushTokenRegistrar;
import app.transfer.TransferNotifier;

import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.internal.GeneratedComponent;

public final class ServiceComponentImpl implements SyncForegroundService_GeneratedInjector,
    PritaBexMessagingService_GeneratedInjector,
    ServiceComponent,
    GeneratedComponent {
  /**
   * Every service field set in this class comes from one of this parent's provider fields.
   */
  public final AppComponentImpl singletonComponent;

  public ServiceComponentImpl(AppComponentImpl singletonComponent) {
    this.singletonComponent = singletonComponent;
  }

  @Override
  public void injectSyncForegroundService(SyncForegroundService service) {
    // Read when injection runs; the cast narrows the provider's Object result to
    // EncryptedSessionStore and would throw if the types differed.
    service.tokenStore = (EncryptedSessionStore) singletonComponent.tokenStoreProvider.get();
  }

  @Override
  public void injectPritaBexMessagingService(PritaBexMessagingService service) {
    // Copying the parent to a local lets the three provider reads below use a single reference.
    AppComponentImpl singletonComponent = this.singletonComponent;
    // All three fields are filled from AppComponentImpl providers at injection time, so the service must
    // not read them before injection has run.
    service.pushTokenRegistrar = (PushTokenRegistrar) singletonComponent.pushTokenRegistrarProvider.get();
    service.notificationCenter = (TransferNotifier) singletonComponent.transferNotifierProvider.get();
    service.tokenStore = (EncryptedSessionStore) singletonComponent.tokenStoreProvider.get();
  }
}
