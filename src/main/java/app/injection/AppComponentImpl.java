/*
 * Builds and holds the app-wide dependency graph. The constructor wraps one SwitchingProvider per
 * binding in DoubleCheck, so each object is made on its first get() and that same instance is
 * returned afterwards. The inject methods and accessors read from these cached providers to fill
 * fields of the application class and of a broadcast receiver, and to hand out the session store
 * and the clipboard repository. Worker classes reach the graph through a map keyed by class name
 * that is given to the androidx.hilt worker factory. The activity-retained and service builders
 * are handed this component when they are created.
 */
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
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import app.auth.EncryptedSessionStore;
import app.auth.SecurityServices;
import app.builders.ComponentBuilderImpl;
import app.builders.ServiceComponentBuilderImpl;

public final class AppComponentImpl extends ApplicationEntryPoints {
    /**
     * Self-reference that is passed to the retained and service component builders; it always
     * refers to the same object as this.
     */
    public final AppComponentImpl appComponentImpl = this;
    /**
     * Holds the application context module passed to the constructor. It is the only dependency
     * field here that is not a Provider.
     */
    public final ApplicationContextModule applicationContextModule;
    /**
     * These fields use the raw Provider type, so each get() result is cast where it is used, as in
     * tokenStore() and issuerBoundApiFactory. They are public, so code outside this class can read
     * them directly.
     */
    public final Provider tokenStoreProvider;
    public final Provider dynamicBaseUrlInterceptorProvider;
    public final Provider authInterceptorProvider;
    public final Provider okHttpClientProvider;
    public final Provider retrofitProvider;
    public final Provider pritaBexApiProvider;
    public final Provider deviceKeyStoreProvider;
    public final Provider contactClipboardKeyStoreProvider;
    public final Provider appDatabaseProvider;
    public final Provider contactTrustRepositoryProvider;
    public final Provider contactClipboardSecurityProvider;
    public final Provider manualTransferE2eRepositoryProvider;
    public final Provider fileEntry2Provider;
    public final Provider clipboardRepository2Provider;
    public final Provider transferNotifierProvider;
    public final Provider fileRepositoryProvider;
    public final Provider autoDownloadWorkerProvider;
    public final Provider batchRepositoryProvider;
    public final Provider manualTransferWorkerProvider;
    public final Provider notificationActionWorkerProvider;
    public final Provider contactGrantRepositoryProvider;
    public final Provider clipboardCryptoRepositoryProvider;
    public final Provider deviceRepositoryProvider;
    public final Provider pushTokenRegistrarProvider;
    public final Provider syncWorkerProvider;
    public final Provider clipboardRepositoryProvider;
    public final Provider verifiedPushWorkerProvider;
    public final Provider applyJournalStoreProvider;
    public final Provider fileApprovalRepositoryProvider;
    public final Provider secureStoreWarmerProvider;
    public final Provider secureShareImportStoreProvider;
    public final Provider contactsApiProvider;
    public final Provider contactRepositoryProvider;
    public final Provider contactClipboardRepositoryProvider;
    public final Provider e2eKeyStoreProvider;
    public final Provider shareLinkRepositoryProvider;
    public final Provider remoteBrowseRepositoryProvider;
    public final Provider protectedClipKeysProvider;
    public final Provider savedClipStoreProvider;
    public final Provider ownDeviceSignOutRevocationProvider;

    /**
     * Integer ids 0 to 39 each appear exactly once across the
     * SwitchingProvider(this, id, 0) calls, and they do not follow field order. Keep every id
     * unique when adding a binding.
     */
    public AppComponentImpl(ApplicationContextModule applicationContextModuleParam) {
        this.applicationContextModule = applicationContextModuleParam;
        // DoubleCheck.provider makes get() build the object once under a lock. Every later call,
        // from any thread, returns that same cached instance.
        this.tokenStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 6, 0));
        this.dynamicBaseUrlInterceptorProvider = DoubleCheck.provider(new SwitchingProvider(this, 5, 0));
        this.authInterceptorProvider = DoubleCheck.provider(new SwitchingProvider(this, 7, 0));
        this.okHttpClientProvider = DoubleCheck.provider(new SwitchingProvider(this, 4, 0));
        this.retrofitProvider = DoubleCheck.provider(new SwitchingProvider(this, 3, 0));
        this.pritaBexApiProvider = DoubleCheck.provider(new SwitchingProvider(this, 2, 0));
        this.deviceKeyStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 9, 0));
        this.contactClipboardKeyStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 11, 0));
        this.appDatabaseProvider = DoubleCheck.provider(new SwitchingProvider(this, 13, 0));
        this.contactTrustRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 12, 0));
        this.contactClipboardSecurityProvider = DoubleCheck.provider(new SwitchingProvider(this, 10, 0));
        this.manualTransferE2eRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 8, 0));
        this.fileEntry2Provider = DoubleCheck.provider(new SwitchingProvider(this, 14, 0));
        this.clipboardRepository2Provider = DoubleCheck.provider(new SwitchingProvider(this, 15, 0));
        this.transferNotifierProvider = DoubleCheck.provider(new SwitchingProvider(this, 16, 0));
        this.fileRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 1, 0));
        this.autoDownloadWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 0, 0));
        this.batchRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 18, 0));
        this.manualTransferWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 17, 0));
        this.notificationActionWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 19, 0));
        this.contactGrantRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 22, 0));
        this.clipboardCryptoRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 23, 0));
        this.deviceRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 21, 0));
        this.pushTokenRegistrarProvider = DoubleCheck.provider(new SwitchingProvider(this, 24, 0));
        this.syncWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 20, 0));
        this.clipboardRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 26, 0));
        this.verifiedPushWorkerProvider = DoubleCheck.provider(new SwitchingProvider(this, 25, 0));
        this.applyJournalStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 28, 0));
        this.fileApprovalRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 29, 0));
        this.secureStoreWarmerProvider = DoubleCheck.provider(new SwitchingProvider(this, 27, 0));
        this.secureShareImportStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 30, 0));
        this.contactsApiProvider = DoubleCheck.provider(new SwitchingProvider(this, 32, 0));
        this.contactRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 31, 0));
        this.contactClipboardRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 33, 0));
        this.e2eKeyStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 35, 0));
        this.shareLinkRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 34, 0));
        this.remoteBrowseRepositoryProvider = DoubleCheck.provider(new SwitchingProvider(this, 36, 0));
        this.protectedClipKeysProvider = DoubleCheck.provider(new SwitchingProvider(this, 38, 0));
        this.savedClipStoreProvider = DoubleCheck.provider(new SwitchingProvider(this, 37, 0));
        this.ownDeviceSignOutRevocationProvider = DoubleCheck.provider(new SwitchingProvider(this, 39, 0));
    }

    /**
     * Returns a new IssuerBoundApiFactory on each call. Both arguments come from cached providers,
     * so every factory made here shares one session store and one auth interceptor. Because the
     * method is static, it takes the component as a parameter.
     */
    public static IssuerBoundApiFactory issuerBoundApiFactory(AppComponentImpl component) {
        return new IssuerBoundApiFactory((EncryptedSessionStore) component.tokenStoreProvider.get(),
                (AuthInterceptor) component.authInterceptorProvider.get());
    }

    /**
     * Calls AppModule.provideOutboxDao on every call instead of reading outboxDaoProvider. The
     * result passes Preconditions.checkNotNullFromProvides before it is returned.
     */
    public final OutboxDao outboxDao() {
        // appDatabaseProvider is cached, so every call passes the same database instance to
        // provideOutboxDao.
        OutboxDao provideOutboxDao = AppModule.INSTANCE.provideOutboxDao((AppDatabase) this.appDatabaseProvider.get());
        Preconditions.checkNotNullFromProvides(provideOutboxDao);
        return provideOutboxDao;
    }

    @Override
    public final ClipboardRepository clipboardRepository() {
        // Reads clipboardRepositoryProvider (id 26), not clipboardRepository2Provider, which is a
        // separate binding with id 15.
        return (ClipboardRepository) this.clipboardRepositoryProvider.get();
    }

    @Override
    public final Set getDisableFragmentGetContextFix() {
        // An empty set supplies no setting, so the fragment getContext behaviour stays at the Hilt
        // default.
        return java.util.Collections.emptySet();
    }

    @Override
    public final void injectNotificationActionReceiver(NotificationActionReceiver notificationActionReceiver) {
        // Only the session store field is filled. The receiver gets the same cached instance that
        // the application class and tokenStore() receive.
        notificationActionReceiver.tokenStore = (EncryptedSessionStore) this.tokenStoreProvider.get();
    }

    @Override
    public final void injectPritaBexApp(PritaBexApp pritaBexApp) {
        // worker class name -> provider of its factory
        Map workers = new java.util.LinkedHashMap(5);
        // Each key must be the worker's fully qualified class name, because the worker factory
        // looks up a provider by the class name WorkManager passes in. A renamed worker with an
        // unchanged key would find no entry in this map. The initial capacity of five matches the
        // five puts.
        workers.put("com.pritabex.app.service.AutoDownloadWorker", this.autoDownloadWorkerProvider);
        workers.put("com.pritabex.app.service.ManualTransferWorker", this.manualTransferWorkerProvider);
        workers.put("com.pritabex.app.service.NotificationActionWorker", this.notificationActionWorkerProvider);
        workers.put("com.pritabex.app.service.SyncWorker", this.syncWorkerProvider);
        workers.put("com.pritabex.app.service.VerifiedPushWorker", this.verifiedPushWorkerProvider);
        // Five entries are always present here, so provideFactory receives the read-only wrapper;
        // the empty-map branch is reached only if every put is removed.
        pritaBexApp.workerFactory = androidx.hilt.work.WorkerFactoryModule_ProvideFactoryFactory.provideFactory(workers.isEmpty() ? Collections.EMPTY_MAP
                : Collections.unmodifiableMap(workers));
        // Both fields get the cached instances held by their providers, so they are shared with
        // every other consumer of those providers.
        pritaBexApp.tokenStore = (EncryptedSessionStore) this.tokenStoreProvider.get();
        pritaBexApp.secureStoreWarmer = (SecurityServices) this.secureStoreWarmerProvider.get();
    }

    @Override
    public final ActivityRetainedComponentBuilder retainedComponentBuilder() {
        // Retained and service builders are both tied to this same application component.
        return new ComponentBuilderImpl(this.appComponentImpl);
    }

    @Override
    public final ServiceComponentBuilder serviceComponentBuilder() {
        // Each call returns a new builder; only the component reference is shared between
        // builders.
        return new ServiceComponentBuilderImpl(this.appComponentImpl);
    }

    @Override
    public final EncryptedSessionStore tokenStore() {
        // Returns the cached session store, the same instance that is injected into the
        // application class and the notification receiver.
        return (EncryptedSessionStore) this.tokenStoreProvider.get();
    }
}
