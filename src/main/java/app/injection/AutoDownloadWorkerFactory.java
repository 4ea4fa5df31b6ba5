/*
 * Builds an AutoDownloadWorker each time the entry point's create is called. It passes through the
 * caller's context and worker parameters, and fills the remaining constructor slots from the
 * application component held by the container.
 */
package app.injection;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.work.ListenableWorker;
import app.transfer.SyncWorkerEntryPoint;
import app.transfer.TransferNotifier;
import app.auth.EncryptedSessionStore;
import com.pritabex.app.data.repository.FileRepository;
import com.pritabex.app.service.AutoDownloadWorker;

/** Worker factory creating AutoDownloadWorker with its dependencies from the app component. */
public final class AutoDownloadWorkerFactory implements SyncWorkerEntryPoint {
    public final SwitchingProvider container;

    public AutoDownloadWorkerFactory(final SwitchingProvider container) {
        this.container = container;
    }

    @Override
    public ListenableWorker create(
            final Context appContext, final WorkerParameters params) {
        final AppComponentImpl component = this.container.component;
        // Each provider's get returns an untyped object, so every cast must match what the
        // component binds; a mismatch fails here with a ClassCastException.
        return new AutoDownloadWorker(
                appContext,
                params,
                ((FileRepository) component.fileRepositoryProvider.get()),
                ((EncryptedSessionStore) component.tokenStoreProvider.get()),
                ((TransferNotifier) component.transferNotifierProvider.get()));
    }
}
