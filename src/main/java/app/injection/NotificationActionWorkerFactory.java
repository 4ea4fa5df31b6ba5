/*
 * Builds a NotificationActionWorker on each create call. It forwards the context and worker
 * parameters and supplies the file repository, transfer notifier and session store from the
 * application component reached through the container.
 */
package app.injection;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.work.ListenableWorker;
import app.transfer.CleanupWorkerEntryPoint;
import app.transfer.TransferNotifier;
import app.auth.EncryptedSessionStore;
import com.pritabex.app.data.repository.FileRepository;
import com.pritabex.app.service.NotificationActionWorker;

/** Worker factory creating NotificationActionWorker with its dependencies from the app component. */
public final class NotificationActionWorkerFactory
        implements CleanupWorkerEntryPoint {
    public final SwitchingProvider container;

    public NotificationActionWorkerFactory(final SwitchingProvider container) {
        this.container = container;
    }

    @Override
    public ListenableWorker create(
            final Context appContext, final WorkerParameters params) {
        final AppComponentImpl component = this.container.component;
        // The arguments are positional, and the order here (repository, notifier, session store)
        // differs from the auto-download factory, so it must follow this worker's own constructor.
        return new NotificationActionWorker(
                appContext,
                params,
                ((FileRepository) component.fileRepositoryProvider.get()),
                ((TransferNotifier) component.transferNotifierProvider.get()),
                ((EncryptedSessionStore) component.tokenStoreProvider.get()));
    }
}
