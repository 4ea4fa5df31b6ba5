/*
 * Builds a VerifiedPushWorker together with the IncomingTransferResolver it depends on. Most
 * dependencies come from the application component behind the container. The cached-file DAO is
 * the exception: it is produced by calling AppModule with the component's database and then
 * null-checked, because no component provider stands behind it. The resolver is constructed first
 * and passed in as a single argument, followed by the transfer notifier.
 */
package app.injection;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.work.ListenableWorker;
import app.transfer.IncomingTransferResolver;
import app.transfer.ShareWorkerEntryPoint;
import app.transfer.TransferNotifier;
import app.auth.EncryptedSessionStore;
import dagger.internal.Preconditions;
import com.pritabex.app.data.db.AppDatabase;
import com.pritabex.app.data.db.CachedFileDao;
import com.pritabex.app.data.repository.ClipboardRepository;
import com.pritabex.app.data.repository.FileRepository;
import com.pritabex.app.di.AppModule;
import com.pritabex.app.service.VerifiedPushWorker;

/** Worker factory creating VerifiedPushWorker with its dependencies from the app component. */
public final class VerifiedPushWorkerFactory implements ShareWorkerEntryPoint {
    public final SwitchingProvider container;

    public VerifiedPushWorkerFactory(final SwitchingProvider container) {
        this.container = container;
    }

    @Override
    public ListenableWorker create(
            final Context appContext, final WorkerParameters params) {
        final AppComponentImpl component = this.container.component;
        final EncryptedSessionStore sessionStore =
                ((EncryptedSessionStore) component.tokenStoreProvider.get());
        // The session store is requested twice, once for the worker and once for the resolver;
        // whether both are the same object depends on how the component scopes that provider.
        final EncryptedSessionStore resolverSessionStore =
                ((EncryptedSessionStore) component.tokenStoreProvider.get());
        final ClipboardRepository clipboardRepository =
                ((ClipboardRepository) component.clipboardRepositoryProvider.get());
        final FileRepository fileRepository =
                ((FileRepository) component.fileRepositoryProvider.get());
        final CachedFileDao cachedFileDao =
                AppModule.INSTANCE.provideCachedFileDao(
                        ((AppDatabase) component.appDatabaseProvider.get()));
        // The provided DAO must not be null
        Preconditions.checkNotNullFromProvides(cachedFileDao);
        // Construction happens only after the null check, so a null DAO throws before any worker
        // or resolver exists.
        return new VerifiedPushWorker(
                appContext,
                params,
                sessionStore,
                new IncomingTransferResolver(
                        resolverSessionStore,
                        clipboardRepository,
                        fileRepository,
                        cachedFileDao),
                ((TransferNotifier) component.transferNotifierProvider.get()));
    }
}
