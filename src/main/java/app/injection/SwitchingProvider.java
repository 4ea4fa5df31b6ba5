/*
 * Resolves one dependency binding per call. Each instance is fixed to a group and an id, and get()
 * switches first on group and then on id to pick the matching object. Group 0 builds repositories,
 * key and session stores, the network layers and worker factories; any other group builds
 * ViewModels. Each case pulls its inputs from provider fields and helpers on the shared
 * AppComponentImpl, from AppModule methods, or from the Hilt application-context module, so
 * building one object can set off further lookups through the component. Nothing in get() caches a
 * result: each call runs its case again and returns what that case produces.
 */
package app.injection;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import app.auth.DeviceKeyStore;
import app.auth.EncryptedSessionStore;
import app.auth.ProtectedClipKeys;
import app.auth.SecurityServices;

import app.clipboard.ClipboardViewModel;

import com.pritabex.app.data.api.AuthInterceptor;
import com.pritabex.app.data.api.ContactsApi;
import com.pritabex.app.data.api.DynamicBaseUrlInterceptor;
import com.pritabex.app.data.api.IssuerBoundApiFactory;
import com.pritabex.app.data.api.OwnDeviceSignOutRevocation;
import com.pritabex.app.data.api.PritaBexApi;
import com.pritabex.app.data.db.AppDatabase;
import com.pritabex.app.data.db.CachedDeviceDao;
import com.pritabex.app.data.db.CachedFileDao;
import com.pritabex.app.data.db.ContactsDao;
import com.pritabex.app.data.db.OutboxDao;
import com.pritabex.app.data.db.SavedClipDao;
import com.pritabex.app.data.db.ShareLinkUploadIntentDao;
import com.pritabex.app.data.repository.BatchRepository;
import com.pritabex.app.data.repository.BatchRepository2;
import com.pritabex.app.data.repository.ClipboardCryptoRepository;
import com.pritabex.app.data.repository.ClipboardRepository;
import com.pritabex.app.data.repository.ClipboardRepository2;
import com.pritabex.app.data.repository.ContactClipboardRepository;
import com.pritabex.app.data.repository.ContactClipboardKeyRepository;
import com.pritabex.app.data.repository.ContactGrantRepository;
import com.pritabex.app.data.repository.ContactsRepository;
import com.pritabex.app.data.repository.DeviceRepository;
import com.pritabex.app.data.repository.E2eKeyStore;
import com.pritabex.app.data.repository.FileApprovalRepository;
import com.pritabex.app.data.repository.FileEntry2;
import com.pritabex.app.data.repository.FileRepository;
import com.pritabex.app.data.repository.ManualTransferE2eRepository;
import com.pritabex.app.data.repository.RemoteBrowseRepository;
import com.pritabex.app.data.repository.SavedClipStore;
import com.pritabex.app.data.repository.SecureShareImportStore;
import com.pritabex.app.data.repository.ShareLinkRepository;
import com.pritabex.app.di.AppModule;

import app.ui.contacts.ContactInviteViewModel;

import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;

import app.ui.compose.DeviceViewModel;

import app.ui.files.FilesViewModel;

import javax.inject.Provider;

import app.join.JoinViewModel;
import app.join.SignInViewModel;

import okhttp3.OkHttpClient;

import dagger.Lazy;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import app.ui.remotefiles.RemoteFilesViewModel;

import retrofit2.Retrofit;

import app.ui.savedclips.SavedClipsViewModel;

import app.settings.SettingsViewModel;

import app.transfer.PushTokenRegistrar;
import app.transfer.TransferNotifier;

import app.trust.ApplyJournalStore;
import app.trust.ContactClipboardKeyStore;
import app.trust.ContactTrustRepository;

/** Builds the component's bindings by id; group 0 holds the singletons, any other group the view models. */
public final class SwitchingProvider implements dagger.internal.Provider {
    /**
     * Selects the outer switch. 0 picks the non-view-model table; every other value, negative ones
     * included, falls to the view-model table. The field is final, so one instance always answers
     * for the same binding.
     */
    public final int group;
    /**
     * Source of every dependency read in get(). All SwitchingProvider instances made with the same
     * component draw their inputs from the same provider fields and helpers on it.
     */
    public final AppComponentImpl component;
    /**
     * Index into the chosen group's table. Valid values are 0 to 39 for group 0 and 0 to 8 for any
     * other group. An out-of-range id is not rejected here; it reaches the AssertionError default
     * only when get() runs.
     */
    public final int id;

    /**
     * Arguments come in the order component, id, group, which is not the order the fields are
     * declared in. id and group are both int, so swapping them still compiles: (component, 1, 0)
     * builds FileRepository, while (component, 0, 1) builds ClipboardViewModel. No range check
     * happens at construction.
     */
    public SwitchingProvider(AppComponentImpl component, int id, int group) {
        this.group = group;
        this.component = component;
        this.id = id;
    }

    /**
     * Returns Object, so each caller casts the result to the type its id produces, just as the
     * cases below cast what they get from the component's providers. Any exception raised while
     * building a dependency, including a NullPointerException from
     * Preconditions.checkNotNullFromProvides, propagates out of this call unchanged.
     */
    @Override
    public final Object get() {
        // Worked example: with id 3 and group 1 the default branch runs and then its case 3,
        // returning a new FilesViewModel. The same id with group 0 runs case 3 here and returns
        // the Retrofit from AppModule.provideRetrofit.
        switch (this.group) {
            case 0:
                {
                    // The fields are final, so these local copies only shorten the case bodies;
                    // they cannot change during a call.
                    AppComponentImpl component = this.component;
                    int id = this.id;
                    // Each case assigns instance once and then breaks, and the default throws
                    // instead. Java's definite-assignment rule therefore guarantees the return
                    // below never reads an unassigned value.
                    Object instance;
                    switch (id) {
                        case 0:
                            // Cases 0, 17, 19, 20 and 25 pass this provider itself, with its
                            // component, id and group, to a worker factory instead of resolved
                            // dependencies, so get() fetches nothing else for them here.
                            instance = new AutoDownloadWorkerFactory(this);
                            break;
                        case 1:
                            {
                                Object companion = FileRepository.Companion;
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                ManualTransferE2eRepository manualTransferE2eRepository = (ManualTransferE2eRepository) component.manualTransferE2eRepositoryProvider.get();
                                AppDatabase database = (AppDatabase) component.appDatabaseProvider.get();
                                // AppModule.INSTANCE is the single module object. Its provide
                                // methods are called on it directly, and this class keeps nothing
                                // they return between calls.
                                AppModule module = AppModule.INSTANCE;
                                // DAOs come from AppModule methods that take the database, not
                                // from provider fields, so they are looked up again on every
                                // get(). Only module results go through Preconditions.checkNotNullFromProvides;
                                // a value from `new` can never be null.
                                CachedFileDao cachedFileDao = module.provideCachedFileDao(database);
                                Preconditions.checkNotNullFromProvides(cachedFileDao);
                                // The database is fetched again from appDatabaseProvider here
                                // instead of reusing the local database. The two DAOs share one
                                // database object only if that provider hands back the same
                                // instance each time.
                                CachedDeviceDao cachedDeviceDao = module.provideCachedDeviceDao((AppDatabase) component.appDatabaseProvider.get());
                                Preconditions.checkNotNullFromProvides(cachedDeviceDao);
                                // outboxDao comes from a component method, not from a provider
                                // field or an AppModule call in this file. Cases 1, 14, 18 (twice)
                                // and 21 each request it separately.
                                OutboxDao outboxDao = component.outboxDao();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                FileEntry2 fileEntry2 = (FileEntry2) component.fileEntry2Provider.get();
                                ClipboardRepository2 clipboardRepository2 = (ClipboardRepository2) component.clipboardRepository2Provider.get();
                                TransferNotifier transferNotifier = (TransferNotifier) component.transferNotifierProvider.get();
                                // provideContext returns the application Context held by the
                                // component's ApplicationContextModule. Every Context passed to a
                                // constructor in this class is that object, never an Activity.
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // Building FileRepository pulls in the types built by cases 8, 14,
                                // 15 and 16, and each of those also reads the session store. A
                                // single FileRepository request can therefore set off a chain of
                                // constructions several levels deep.
                                instance = new FileRepository(api, manualTransferE2eRepository, cachedFileDao, cachedDeviceDao, outboxDao, sessionStore, fileEntry2, clipboardRepository2, transferNotifier, context);
                                break;
                            }
                        case 2:
                            {
                                // The network stack is layered by type: PritaBexApi and
                                // ContactsApi are each made from a Retrofit, the Retrofit from an
                                // OkHttpClient, and the client from the base-URL and auth
                                // interceptors. Changing any lower layer affects every API built
                                // on it.
                                Retrofit retrofit = (Retrofit) component.retrofitProvider.get();
                                // provideApi builds PritaBexApi from the Retrofit. A null return
                                // fails at once in checkNotNullFromProvides, not later inside
                                // whichever repository first uses the API.
                                instance = AppModule.INSTANCE.provideApi(retrofit);
                                Preconditions.checkNotNullFromProvides(instance);
                                break;
                            }
                        case 3:
                            {
                                OkHttpClient client = (OkHttpClient) component.okHttpClientProvider.get();
                                // The Retrofit is built from the one OkHttpClient fetched here, so
                                // any interceptor on that client applies to every call made
                                // through the APIs that cases 2 and 32 derive from this Retrofit.
                                instance = AppModule.INSTANCE.provideRetrofit(client);
                                Preconditions.checkNotNullFromProvides(instance);
                                break;
                            }
                        case 4:
                            {
                                DynamicBaseUrlInterceptor baseUrlInterceptor = (DynamicBaseUrlInterceptor) component.dynamicBaseUrlInterceptorProvider.get();
                                AuthInterceptor authInterceptor = (AuthInterceptor) component.authInterceptorProvider.get();
                                // The base-URL interceptor is passed first and the auth
                                // interceptor second; how they are installed on the client is
                                // decided inside AppModule. Both take an EncryptedSessionStore
                                // (cases 5 and 7), so they read from the same kind of store.
                                instance = AppModule.INSTANCE.provideOkHttpClient(baseUrlInterceptor, authInterceptor);
                                Preconditions.checkNotNullFromProvides(instance);
                                break;
                            }
                        case 5:
                            {
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                // DynamicBaseUrlInterceptor depends only on the session store, and
                                // case 6 builds that store from Context alone. No cycle can arise
                                // between the client in case 4 and the store it reads.
                                instance = new DynamicBaseUrlInterceptor(sessionStore);
                                break;
                            }
                        case 6:
                            {
                                Object companion = EncryptedSessionStore.Companion;
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // EncryptedSessionStore needs nothing but the application Context.
                                // This lets the many bindings here that take it directly depend on
                                // it without pulling in the network stack or the database.
                                instance = new EncryptedSessionStore(context);
                                break;
                            }
                        case 7:
                            {
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                // Takes only the session store, like case 5. Both interceptors
                                // needed by case 4 can therefore be built before any client,
                                // Retrofit or API object exists.
                                instance = new AuthInterceptor(sessionStore);
                                break;
                            }
                        case 8:
                            {
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                DeviceKeyStore deviceKeyStore = (DeviceKeyStore) component.deviceKeyStoreProvider.get();
                                ContactClipboardKeyRepository contactClipboardSecurity = (ContactClipboardKeyRepository) component.contactClipboardSecurityProvider.get();
                                ContactClipboardKeyStore contactClipboardKeyStore = (ContactClipboardKeyStore) component.contactClipboardKeyStoreProvider.get();
                                ContactTrustRepository contactTrustRepository = (ContactTrustRepository) component.contactTrustRepositoryProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // ManualTransferE2eRepository takes the API, the session store,
                                // DeviceKeyStore (case 9), the ContactClipboardKeyRepository read
                                // through contactClipboardSecurityProvider (case 10),
                                // ContactClipboardKeyStore (case 11), ContactTrustRepository (case
                                // 12) and Context. Case 10 itself needs cases 11 and 12, so both
                                // are requested twice while this one object is built.
                                instance = new ManualTransferE2eRepository(api, sessionStore, deviceKeyStore, contactClipboardSecurity, contactClipboardKeyStore, contactTrustRepository, context);
                                break;
                            }
                        case 9:
                            {
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // DeviceKeyStore needs only Context. Cases 22 and 27 take it
                                // through a Provider or a Lazy instead of resolving it at once,
                                // while cases 8, 23, 29 and 31 resolve it eagerly.
                                instance = new DeviceKeyStore(context);
                                break;
                            }
                        case 10:
                            {
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                ContactClipboardKeyStore contactClipboardKeyStore = (ContactClipboardKeyStore) component.contactClipboardKeyStoreProvider.get();
                                ContactTrustRepository contactTrustRepository = (ContactTrustRepository) component.contactTrustRepositoryProvider.get();
                                // This type is read through contactClipboardSecurityProvider
                                // elsewhere in the file (cases 8 and 33 and view model 0), not
                                // through a provider named after the type itself.
                                instance = new ContactClipboardKeyRepository(api, sessionStore, contactClipboardKeyStore, contactTrustRepository);
                                break;
                            }
                        case 11:
                            {
                                Object companion = ContactClipboardKeyStore.Companion;
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                // Context comes before the session store here. The two types
                                // differ, so swapping them in this call would fail to compile
                                // rather than pass the wrong value.
                                instance = new ContactClipboardKeyStore(context, sessionStore);
                                break;
                            }
                        case 12:
                            {
                                AppDatabase database = (AppDatabase) component.appDatabaseProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // ContactTrustRepository receives the whole AppDatabase, as
                                // ApplyJournalStore does in case 28. Cases 1, 21, 31, 34 and 37
                                // instead pull one DAO from the database through AppModule and
                                // pass only that.
                                instance = new ContactTrustRepository(database, context);
                                break;
                            }
                        case 13:
                            {
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // provideDatabase builds the database from the application
                                // Context. Every DAO-taking case derives its DAOs from whatever
                                // appDatabaseProvider returns, so they all depend on this case.
                                instance = AppModule.INSTANCE.provideDatabase(context);
                                Preconditions.checkNotNullFromProvides(instance);
                                break;
                            }
                        case 14:
                            {
                                OutboxDao outboxDao = component.outboxDao();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // FileEntry2 combines the outbox DAO, the session store and
                                // Context. Cases 1, 15 and 18 and view model 7 reach it through
                                // fileEntry2Provider.
                                instance = new FileEntry2(outboxDao, sessionStore, context);
                                break;
                            }
                        case 15:
                            {
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                FileEntry2 fileEntry2 = (FileEntry2) component.fileEntry2Provider.get();
                                // ClipboardRepository2 depends on FileEntry2, so requesting it
                                // first runs or fetches the case 14 binding.
                                instance = new ClipboardRepository2(sessionStore, fileEntry2);
                                break;
                            }
                        case 16:
                            {
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                // TransferNotifier takes Context and the session store. Cases 1
                                // and 21 resolve it eagerly, so building either of them also
                                // builds or fetches this notifier.
                                instance = new TransferNotifier(context, sessionStore);
                                break;
                            }
                        case 17:
                            instance = new ManualTransferWorkerFactory(this);
                            break;
                        case 18:
                            {
                                Object companion = BatchRepository.Companion;
                                // apiProvider and contextModule are held in locals, while the
                                // later batch lookups read component.pritaBexApiProvider and
                                // component.applicationContextModule directly. Both forms refer to
                                // the same fields.
                                Provider apiProvider = component.pritaBexApiProvider;
                                ApplicationContextModule contextModule = component.applicationContextModule;
                                PritaBexApi api = (PritaBexApi) apiProvider.get();
                                ManualTransferE2eRepository manualTransferE2eRepository = (ManualTransferE2eRepository) component.manualTransferE2eRepositoryProvider.get();
                                OutboxDao outboxDao = component.outboxDao();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                Object batchCompanion = BatchRepository2.Companion;
                                PritaBexApi batchApi = (PritaBexApi) component.pritaBexApiProvider.get();
                                ManualTransferE2eRepository batchManualTransferE2eRepository = (ManualTransferE2eRepository) component.manualTransferE2eRepositoryProvider.get();
                                OutboxDao batchOutboxDao = component.outboxDao();
                                FileEntry2 batchFileEntry2 = (FileEntry2) component.fileEntry2Provider.get();
                                EncryptedSessionStore batchSessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                Context batchContext = ApplicationContextModule_ProvideContextFactory.provideContext(contextModule);
                                // BatchRepository2 is created inline with new rather than fetched
                                // from a provider. Each run of this case therefore makes a
                                // separate BatchRepository2, handed only to the BatchRepository
                                // built below. Its api, transfer repository, outbox DAO and
                                // session store come from lookups separate from those made above
                                // for BatchRepository.
                                BatchRepository2 batchRepository2 = new BatchRepository2(batchApi, batchManualTransferE2eRepository, batchOutboxDao, batchFileEntry2, batchSessionStore, batchContext);
                                FileEntry2 fileEntry2 = (FileEntry2) component.fileEntry2Provider.get();
                                ClipboardRepository2 clipboardRepository2 = (ClipboardRepository2) component.clipboardRepository2Provider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(contextModule);
                                // Arguments go in constructor order: api, transfer repository,
                                // outbox DAO, session store, the inline BatchRepository2,
                                // FileEntry2, ClipboardRepository2 and Context. FileEntry2 is
                                // requested once for BatchRepository2 and again here.
                                instance = new BatchRepository(api, manualTransferE2eRepository, outboxDao, sessionStore, batchRepository2, fileEntry2, clipboardRepository2, context);
                                break;
                            }
                        case 19:
                            instance = new NotificationActionWorkerFactory(this);
                            break;
                        case 20:
                            instance = new SyncWorkerFactory(this);
                            break;
                        case 21:
                            {
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                AppDatabase database = (AppDatabase) component.appDatabaseProvider.get();
                                CachedDeviceDao cachedDeviceDao = AppModule.INSTANCE.provideCachedDeviceDao(database);
                                Preconditions.checkNotNullFromProvides(cachedDeviceDao);
                                OutboxDao outboxDao = component.outboxDao();
                                TransferNotifier transferNotifier = (TransferNotifier) component.transferNotifierProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                // IssuerBoundApiFactory comes from a static helper on
                                // AppComponentImpl that is given the component, not from a
                                // provider field. Cases 21 and 22 and view model 4 all obtain it
                                // this way.
                                IssuerBoundApiFactory factory = AppComponentImpl.issuerBoundApiFactory(component);
                                Provider contactGrantRepositoryProvider = component.contactGrantRepositoryProvider;
                                Provider clipboardCryptoRepositoryProvider = component.clipboardCryptoRepositoryProvider;
                                // DeviceRepository receives the Provider objects for
                                // ContactGrantRepository (case 22) and ClipboardCryptoRepository
                                // (case 23) without calling get(). Constructing it builds neither;
                                // each is resolved only when DeviceRepository asks for it, and any
                                // failure there surfaces at that later call.
                                instance = new DeviceRepository(api, cachedDeviceDao, outboxDao, transferNotifier, sessionStore, factory, contactGrantRepositoryProvider, clipboardCryptoRepositoryProvider);
                                break;
                            }
                        case 22:
                            {
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                Provider deviceKeyStoreProvider = component.deviceKeyStoreProvider;
                                Provider contactClipboardKeyStoreProvider = component.contactClipboardKeyStoreProvider;
                                IssuerBoundApiFactory factory = AppComponentImpl.issuerBoundApiFactory(component);
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // ContactGrantRepository likewise holds Providers for
                                // DeviceKeyStore and ContactClipboardKeyStore rather than
                                // instances, so neither store is built when this case runs.
                                instance = new ContactGrantRepository(sessionStore, deviceKeyStoreProvider, contactClipboardKeyStoreProvider, factory, context);
                                break;
                            }
                        case 23:
                            {
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                DeviceKeyStore deviceKeyStore = (DeviceKeyStore) component.deviceKeyStoreProvider.get();
                                // Unlike case 22, this resolves DeviceKeyStore eagerly, so
                                // requesting ClipboardCryptoRepository builds or fetches the case
                                // 9 binding right away.
                                instance = new ClipboardCryptoRepository(api, sessionStore, deviceKeyStore);
                                break;
                            }
                        case 24:
                            {
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                // Needs only the API and the session store. View model 7 is its
                                // one consumer in this file.
                                instance = new PushTokenRegistrar(api, sessionStore);
                                break;
                            }
                        case 25:
                            instance = new VerifiedPushWorkerFactory(this);
                            break;
                        case 26:
                            {
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                ClipboardCryptoRepository clipboardCryptoRepository = (ClipboardCryptoRepository) component.clipboardCryptoRepositoryProvider.get();
                                // ClipboardRepository resolves ClipboardCryptoRepository eagerly,
                                // while DeviceRepository (case 21) holds the same binding only as
                                // a Provider. View model 0 takes both repositories.
                                instance = new ClipboardRepository(api, sessionStore, clipboardCryptoRepository);
                                break;
                            }
                        case 27:
                            {
                                // DoubleCheck.lazy wraps each provider without calling get(), so
                                // constructing SecurityServices builds none of the five services.
                                // A failure in any of them appears only when SecurityServices
                                // first uses it.
                                Lazy deviceKeyStore = DoubleCheck.lazy(component.deviceKeyStoreProvider);
                                Lazy contactClipboardKeyStore = DoubleCheck.lazy(component.contactClipboardKeyStoreProvider);
                                Lazy contactTrustRepository = DoubleCheck.lazy(component.contactTrustRepositoryProvider);
                                Lazy applyJournalStore = DoubleCheck.lazy(component.applyJournalStoreProvider);
                                Lazy fileApprovalRepository = DoubleCheck.lazy(component.fileApprovalRepositoryProvider);
                                // DoubleCheck.lazy caches the value from the first get() of each
                                // wrapper. SecurityServices therefore sees one object per
                                // dependency for as long as it holds these Lazy values, even if
                                // the underlying provider would build a new one on each call.
                                instance = new SecurityServices(deviceKeyStore, contactClipboardKeyStore, contactTrustRepository, applyJournalStore, fileApprovalRepository);
                                break;
                            }
                        case 28:
                            {
                                AppDatabase database = (AppDatabase) component.appDatabaseProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // Built from the whole database and Context, like
                                // ContactTrustRepository in case 12.
                                instance = new ApplyJournalStore(database, context);
                                break;
                            }
                        case 29:
                            {
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                DeviceKeyStore deviceKeyStore = (DeviceKeyStore) component.deviceKeyStoreProvider.get();
                                ContactClipboardKeyStore contactClipboardKeyStore = (ContactClipboardKeyStore) component.contactClipboardKeyStoreProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // Resolves DeviceKeyStore and ContactClipboardKeyStore eagerly, so
                                // requesting FileApprovalRepository builds or fetches cases 9 and
                                // 11 at once. View model 3 takes it directly, while case 27
                                // reaches it only through a Lazy.
                                instance = new FileApprovalRepository(api, sessionStore, deviceKeyStore, contactClipboardKeyStore, context);
                                break;
                            }
                        case 30:
                            {
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // Takes Context first, then the session store. View models 0, 3
                                // and 7 consume it.
                                instance = new SecureShareImportStore(context, sessionStore);
                                break;
                            }
                        case 31:
                            {
                                // ContactsApi and PritaBexApi both come from
                                // component.retrofitProvider, so a change to that Retrofit's setup
                                // changes both APIs together.
                                ContactsApi contactsApi = (ContactsApi) component.contactsApiProvider.get();
                                AppDatabase database = (AppDatabase) component.appDatabaseProvider.get();
                                ContactsDao contactsDao = AppModule.INSTANCE.provideContactsDao(database);
                                // If provideContactsDao returns null, checkNotNullFromProvides
                                // throws NullPointerException before ContactsRepository is
                                // constructed. No half-built repository ever holds a null DAO.
                                Preconditions.checkNotNullFromProvides(contactsDao);
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                DeviceKeyStore deviceKeyStore = (DeviceKeyStore) component.deviceKeyStoreProvider.get();
                                instance = new ContactsRepository(contactsApi, contactsDao, sessionStore, deviceKeyStore);
                                break;
                            }
                        case 32:
                            {
                                Retrofit retrofit = (Retrofit) component.retrofitProvider.get();
                                instance = AppModule.INSTANCE.provideContactsApi(retrofit);
                                Preconditions.checkNotNullFromProvides(instance);
                                break;
                            }
                        case 33:
                            {
                                Object companion = ContactClipboardRepository.Companion;
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                ContactClipboardKeyRepository contactClipboardSecurity = (ContactClipboardKeyRepository) component.contactClipboardSecurityProvider.get();
                                // ApplyJournalStore is resolved directly here, while
                                // SecurityServices reaches the same binding only through a
                                // lazy wrapper.
                                ApplyJournalStore applyJournalStore = (ApplyJournalStore) component.applyJournalStoreProvider.get();
                                instance = new ContactClipboardRepository(api, sessionStore, contactClipboardSecurity, applyJournalStore);
                                break;
                            }
                        case 34:
                            {
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                AppDatabase database = (AppDatabase) component.appDatabaseProvider.get();
                                ShareLinkUploadIntentDao uploadIntentDao = AppModule.INSTANCE.provideShareLinkUploadIntentDao(database);
                                Preconditions.checkNotNullFromProvides(uploadIntentDao);
                                E2eKeyStore e2eKeyStore = (E2eKeyStore) component.e2eKeyStoreProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // ShareLinkRepository pairs the upload-intent DAO pulled from the
                                // database here with E2eKeyStore from case 35, plus the API,
                                // session store and Context. View model 3 takes it.
                                instance = new ShareLinkRepository(api, sessionStore, uploadIntentDao, e2eKeyStore, context);
                                break;
                            }
                        case 35:
                            {
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // E2eKeyStore needs only Context. Within this file it is used only
                                // by case 34.
                                instance = new E2eKeyStore(context);
                                break;
                            }
                        case 36:
                            {
                                Object companion = RemoteBrowseRepository.Companion;
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // RemoteBrowseRepository takes the API, the session store and
                                // Context. View model 5 is its one consumer here.
                                instance = new RemoteBrowseRepository(api, sessionStore, context);
                                break;
                            }
                        case 37:
                            {
                                AppDatabase database = (AppDatabase) component.appDatabaseProvider.get();
                                SavedClipDao savedClipDao = AppModule.INSTANCE.provideSavedClipDao(database);
                                Preconditions.checkNotNullFromProvides(savedClipDao);
                                ProtectedClipKeys protectedClipKeys = (ProtectedClipKeys) component.protectedClipKeysProvider.get();
                                // SavedClipStore does not use the session store. It pairs the
                                // saved-clip DAO with ProtectedClipKeys, which case 38 builds with
                                // no arguments.
                                instance = new SavedClipStore(savedClipDao, protectedClipKeys);
                                break;
                            }
                        case 38:
                            // Takes no dependencies, so this case never touches the component.
                            instance = new ProtectedClipKeys();
                            break;
                        case 39:
                            {
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                // Takes only the session store. View model 7 passes it to
                                // SettingsViewModel as the last argument.
                                instance = new OwnDeviceSignOutRevocation(sessionStore);
                                break;
                            }
                        default:
                            // Only ids 0 to 39 are handled in this table. Any other id, for
                            // example 40 or -1, throws AssertionError carrying that id, which
                            // points to a mismatch between the id given to the constructor and
                            // this table.
                            throw new AssertionError(id);
                    }
                    return instance;
                }
            // Every group value other than 0 lands here, so 1, 2 and -1 all select the view-model
            // table.
            default:
                {
                    AppComponentImpl component = this.component;
                    int id = this.id;
                    // Declared as ViewModel, so each case must produce a ViewModel subclass,
                    // though get() still hands it back as Object.
                    ViewModel viewModel;
                    switch (id) {
                        case 0:
                            {
                                ClipboardRepository clipboardRepository = (ClipboardRepository) component.clipboardRepositoryProvider.get();
                                DeviceRepository deviceRepository = (DeviceRepository) component.deviceRepositoryProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                SecureShareImportStore secureShareImportStore = (SecureShareImportStore) component.secureShareImportStoreProvider.get();
                                ContactsRepository contactRepository = (ContactsRepository) component.contactRepositoryProvider.get();
                                ContactClipboardKeyRepository contactClipboardSecurity = (ContactClipboardKeyRepository) component.contactClipboardSecurityProvider.get();
                                ContactClipboardRepository contactClipboardRepository = (ContactClipboardRepository) component.contactClipboardRepositoryProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // ClipboardViewModel resolves seven bindings eagerly, plus
                                // Context. Creating it builds or fetches DeviceRepository,
                                // ContactsRepository and ContactClipboardRepository together with
                                // everything those need.
                                viewModel = new ClipboardViewModel(clipboardRepository, deviceRepository, sessionStore, secureShareImportStore, contactRepository, contactClipboardSecurity, contactClipboardRepository, context);
                                break;
                            }
                        case 1:
                            {
                                ContactsRepository contactRepository = (ContactsRepository) component.contactRepositoryProvider.get();
                                // Needs only ContactsRepository (case 31), which in turn reaches
                                // the ContactsApi built in case 32.
                                viewModel = new ContactInviteViewModel(contactRepository);
                                break;
                            }
                        case 2:
                            {
                                DeviceRepository deviceRepository = (DeviceRepository) component.deviceRepositoryProvider.get();
                                // Takes only DeviceRepository, whose ContactGrantRepository and
                                // ClipboardCryptoRepository stay unresolved until DeviceRepository
                                // asks for them.
                                viewModel = new DeviceViewModel(deviceRepository);
                                break;
                            }
                        case 3:
                            {
                                FileRepository fileRepository = (FileRepository) component.fileRepositoryProvider.get();
                                BatchRepository batchRepository = (BatchRepository) component.batchRepositoryProvider.get();
                                DeviceRepository deviceRepository = (DeviceRepository) component.deviceRepositoryProvider.get();
                                ContactsRepository contactRepository = (ContactsRepository) component.contactRepositoryProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                FileApprovalRepository fileApprovalRepository = (FileApprovalRepository) component.fileApprovalRepositoryProvider.get();
                                SecureShareImportStore secureShareImportStore = (SecureShareImportStore) component.secureShareImportStoreProvider.get();
                                ShareLinkRepository shareLinkRepository = (ShareLinkRepository) component.shareLinkRepositoryProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // FilesViewModel takes eight bindings plus Context. Its
                                // FileRepository and BatchRepository both reach
                                // ManualTransferE2eRepository, FileEntry2 and
                                // ClipboardRepository2, so creating it can build a large part of
                                // the graph.
                                viewModel = new FilesViewModel(fileRepository, batchRepository, deviceRepository, contactRepository, sessionStore, fileApprovalRepository, secureShareImportStore, shareLinkRepository, context);
                                break;
                            }
                        case 4:
                            {
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                DeviceKeyStore deviceKeyStore = (DeviceKeyStore) component.deviceKeyStoreProvider.get();
                                IssuerBoundApiFactory factory = AppComponentImpl.issuerBoundApiFactory(component);
                                // JoinViewModel and SignInViewModel (case 8) both take Context,
                                // the session store and DeviceKeyStore. Only JoinViewModel also
                                // receives the IssuerBoundApiFactory.
                                viewModel = new JoinViewModel(context, sessionStore, deviceKeyStore, factory);
                                break;
                            }
                        case 5:
                            {
                                RemoteBrowseRepository remoteBrowseRepository = (RemoteBrowseRepository) component.remoteBrowseRepositoryProvider.get();
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                // Takes RemoteBrowseRepository and the session store; the
                                // repository reads the same store type.
                                viewModel = new RemoteFilesViewModel(remoteBrowseRepository, sessionStore);
                                break;
                            }
                        case 6:
                            {
                                SavedClipStore savedClipStore = (SavedClipStore) component.savedClipStoreProvider.get();
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                // Takes only SavedClipStore and Context, so none of its inputs
                                // reach the session store.
                                viewModel = new SavedClipsViewModel(savedClipStore, context);
                                break;
                            }
                        case 7:
                            {
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                AppDatabase database = (AppDatabase) component.appDatabaseProvider.get();
                                FileRepository fileRepository = (FileRepository) component.fileRepositoryProvider.get();
                                PritaBexApi api = (PritaBexApi) component.pritaBexApiProvider.get();
                                PushTokenRegistrar pushTokenRegistrar = (PushTokenRegistrar) component.pushTokenRegistrarProvider.get();
                                FileEntry2 fileEntry2 = (FileEntry2) component.fileEntry2Provider.get();
                                SecureShareImportStore secureShareImportStore = (SecureShareImportStore) component.secureShareImportStoreProvider.get();
                                OwnDeviceSignOutRevocation revocation = (OwnDeviceSignOutRevocation) component.ownDeviceSignOutRevocationProvider.get();
                                // SettingsViewModel receives the raw AppDatabase and PritaBexApi
                                // alongside repositories built on them. It is the only view model
                                // here handed the database or the API directly.
                                viewModel = new SettingsViewModel(context, sessionStore, database, fileRepository, api, pushTokenRegistrar, fileEntry2, secureShareImportStore, revocation);
                                break;
                            }
                        case 8:
                            {
                                Context context = ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule);
                                EncryptedSessionStore sessionStore = (EncryptedSessionStore) component.tokenStoreProvider.get();
                                DeviceKeyStore deviceKeyStore = (DeviceKeyStore) component.deviceKeyStoreProvider.get();
                                // Same inputs as JoinViewModel in case 4, minus the
                                // IssuerBoundApiFactory.
                                viewModel = new SignInViewModel(context, sessionStore, deviceKeyStore);
                                break;
                            }
                        default:
                            // Only ids 0 to 8 are handled here. An id of 9 or more, or any
                            // negative id, throws AssertionError with that id.
                            throw new AssertionError(id);
                    }
                    return viewModel;
                }
        }
    }
}
