package app.injection;

import com.pritabex.app.PritaBexApp;
import com.pritabex.app.data.api.AuthInterceptor;
import com.pritabex.app.data.api.IssuerBoundApiFactory;
import com.pritabex.app.data.db.AppDatabase;
import com.pritabex.app.data.db.OutboxDao;
import com.pritabex.app.data.repository.ClipboardRepository;
import com.pritabex.app.di.AppModule;
import com.pritabex.app.service.NotificationActionReceiver;

import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import app.auth.EncryptedSessionStore;
import app.auth.SecureStoreWarmer;
import app.builders.ComponentBuilderImpl;
import app.data.support.ClipboardSupport;
import app.providers.DoubleCheck;
import app.providers.Provider;
import app.util.ConcatHelper;

/**
 * Application-wide component: one Provider field per binding, all assigned in the constructor and
 * shared by every entry-point method below.
 */
public final class AppComponentImpl extends ApplicationEntryPoints {
    /**
     * Self-reference handed to child component builders so they resolve bindings against this same
     * component.
     */
    public final AppComponentImpl appComponentImpl = this;
    public final ApplicationContextModule contextModule;
    public final Provider tokenStoreProvider;
    public final Provider deviceRepositoryProvider;
    public final Provider authInterceptorProvider;
    public final Provider fileRepositoryProvider;
    public final Provider batchRepositoryProvider;
    public final Provider resolverProvider;
    public final Provider notificationCenterProvider;
    public final Provider transferStateProvider;
    public final Provider appDatabaseProvider;
    public final Provider pushTokenRegistrarProvider;
    public final Provider deviceKeyStoreProvider;
    public final Provider outboxDaoProvider;
    public final Provider securityServicesProvider;
    public final Provider fileApprovalProvider;
    public final Provider journalProvider;
    public final Provider clipboardStateProvider;
    public final Provider autoDownloadWorkerProvider;
    public final Provider clipboardSupportProvider;
    public final Provider manualTransferWorkerProvider;
    public final Provider notificationActionWorkerProvider;
    public final Provider trustProvider;
    public final Provider deviceLinkProvider;
    public final Provider contactsRepositoryProvider;
    public final Provider settingsRepositoryProvider;
    public final Provider syncWorkerProvider;
    public final Provider clipboardRepositoryProvider;
    public final Provider verifiedPushWorkerProvider;
    public final Provider sessionStoreProvider;
    public final Provider clipboardStoreProvider;
    public final Provider secureStoreWarmerProvider;
    public final Provider cryptoManagerProvider;
    public final Provider remoteFilesProvider;
    public final Provider fileHandoffProvider;
    public final Provider remoteFilesControllerProvider;
    public final Provider clipEditorProvider;
    public final Provider deviceLinkControllerProvider;
    public final Provider notificationCoordinatorProvider;
    public final Provider contactsDatabaseProvider;
    public final Provider contactRepairProvider;
    public final Provider savedClipsRepositoryProvider;

    /**
     * Integer ids 0 to 39 each appear exactly once across the createProvider and
     * SwitchingProvider(this, id, 0) calls, and they do not follow field order. Keep every id
     * unique when adding a binding.
     */
    public AppComponentImpl(ApplicationContextModule applicationContextModuleParam) {
        this.contextModule = applicationContextModuleParam;
        this.tokenStoreProvider = ConcatHelper.createProvider(this, 6);
        this.deviceRepositoryProvider = ConcatHelper.createProvider(this, 5);
        this.authInterceptorProvider = ConcatHelper.createProvider(this, 7);
        this.fileRepositoryProvider = ConcatHelper.createProvider(this, 4);
        this.batchRepositoryProvider = ConcatHelper.createProvider(this, 3);
        this.resolverProvider = ConcatHelper.createProvider(this, 2);
        this.notificationCenterProvider = ConcatHelper.createProvider(this, 9);
        this.transferStateProvider = ConcatHelper.createProvider(this, 11);
        this.appDatabaseProvider = ConcatHelper.createProvider(this, 13);
        this.pushTokenRegistrarProvider = ConcatHelper.createProvider(this, 12);
        this.deviceKeyStoreProvider = ConcatHelper.createProvider(this, 10);
        this.outboxDaoProvider = ConcatHelper.createProvider(this, 8);
        this.securityServicesProvider = ConcatHelper.createProvider(this, 14);
        this.fileApprovalProvider = ConcatHelper.createProvider(this, 15);
        this.journalProvider = ConcatHelper.createProvider(this, 16);
        this.clipboardStateProvider = ConcatHelper.createProvider(this, 1);
        // Worker bindings use SwitchingProvider with a second argument of 0 and are wrapped in
        // DoubleCheck.provider. ViewModelComponentBuilderImpl uses 1 instead, with its ids
        // restarting at 0.
        this.autoDownloadWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 0, 0));
        this.clipboardSupportProvider = ConcatHelper.createProvider(this, 18);
        this.manualTransferWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 17, 0));
        this.notificationActionWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 19, 0));
        this.trustProvider = ConcatHelper.createProvider(this, 22);
        this.deviceLinkProvider = ConcatHelper.createProvider(this, 23);
        this.contactsRepositoryProvider = ConcatHelper.createProvider(this, 21);
        this.settingsRepositoryProvider = ConcatHelper.createProvider(this, 24);
        this.syncWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 20, 0));
        this.clipboardRepositoryProvider = ConcatHelper.createProvider(this, 26);
        this.verifiedPushWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 25, 0));
        this.sessionStoreProvider = ConcatHelper.createProvider(this, 28);
        this.clipboardStoreProvider = ConcatHelper.createProvider(this, 29);
        this.secureStoreWarmerProvider = ConcatHelper.createProvider(this, 27);
        this.cryptoManagerProvider = ConcatHelper.createProvider(this, 30);
        this.remoteFilesProvider = ConcatHelper.createProvider(this, 32);
        this.fileHandoffProvider = ConcatHelper.createProvider(this, 31);
        this.remoteFilesControllerProvider = ConcatHelper.createProvider(this, 33);
        this.clipEditorProvider = ConcatHelper.createProvider(this, 35);
        this.deviceLinkControllerProvider = ConcatHelper.createProvider(this, 34);
        this.notificationCoordinatorProvider = ConcatHelper.createProvider(this, 36);
        this.contactsDatabaseProvider = ConcatHelper.createProvider(this, 38);
        this.contactRepairProvider = ConcatHelper.createProvider(this, 37);
        this.savedClipsRepositoryProvider = ConcatHelper.createProvider(this, 39);
    }

    /**
     * Static helper that builds a new IssuerBoundApiFactory on every call, combining the shared
     * token-store and interceptor providers. The result is not kept here.
     */
    public static IssuerBoundApiFactory issuerBoundApiFactory(AppComponentImpl component) {
        return new IssuerBoundApiFactory((EncryptedSessionStore) component.tokenStoreProvider.get(),
                (AuthInterceptor) component.authInterceptorProvider.get());
    }

    /**
     * Calls AppModule.provideOutboxDao on every call instead of reading outboxDaoProvider. The
     * result passes ClipboardSupport.checkProvidesNotNull before it is returned.
     */
    public final OutboxDao getOutboxDao() {
        OutboxDao provideOutboxDao = AppModule.INSTANCE.provideOutboxDao((AppDatabase) this.appDatabaseProvider.get());
        ClipboardSupport.checkProvidesNotNull(provideOutboxDao);
        return provideOutboxDao;
    }

    @Override
    public final ClipboardRepository clipboardRepository() {
        return (ClipboardRepository) this.clipboardRepositoryProvider.get();
    }

    @Override
    public final Set getDisableFragmentGetContextFix() {
        return java.util.Collections.emptySet();
    }

    @Override
    public final void injectNotificationActionReceiver(NotificationActionReceiver notificationActionReceiver) {
        // The token store is the only member this receiver gets.
        notificationActionReceiver.tokenStore = (EncryptedSessionStore) this.tokenStoreProvider.get();
    }

    @Override
    public final void injectPritaBexApp(PritaBexApp pritaBexApp) {
        // worker class name -> provider of its factory
        Map workers = new androidx.room.x(5).a;
        // Keys are fully qualified class names held as strings, so moving or renaming a worker
        // class means changing its key here. Map.put replaces the value for a repeated key, so
        // each key must stay distinct.
        workers.put("com.pritabex.app.service.AutoDownloadWorker", this.autoDownloadWorkerProvider);
        workers.put("com.pritabex.app.service.ManualTransferWorker", this.manualTransferWorkerProvider);
        workers.put("com.pritabex.app.service.NotificationActionWorker", this.notificationActionWorkerProvider);
        workers.put("com.pritabex.app.service.SyncWorker", this.syncWorkerProvider);
        workers.put("com.pritabex.app.service.VerifiedPushWorker", this.verifiedPushWorkerProvider);
        // Five entries are always added, so the EMPTY_MAP branch is never taken here. Callers
        // receive a read-only view.
        pritaBexApp.workerFactory = androidx.hilt.work.d_2.a(workers.isEmpty() ? Collections.EMPTY_MAP
                : Collections.unmodifiableMap(workers));
        // The token store and the warmer are assigned after workerFactory, from the same shared
        // providers the other entry points use.
        pritaBexApp.tokenStore = (EncryptedSessionStore) this.tokenStoreProvider.get();
        pritaBexApp.secureStoreWarmer = (SecureStoreWarmer) this.secureStoreWarmerProvider.get();
    }

    @Override
    public final ActivityRetainedComponentBuilder retainedComponentBuilder() {
        // Retained and service builders share one builder class, and both are tied to this same
        // application component.
        return new ComponentBuilderImpl(this.appComponentImpl);
    }

    @Override
    public final ServiceComponentBuilder serviceComponentBuilder() {
        return new ComponentBuilderImpl(this.appComponentImpl);
    }

    @Override
    public final EncryptedSessionStore tokenStore() {
        return (EncryptedSessionStore) this.tokenStoreProvider.get();
    }
}
