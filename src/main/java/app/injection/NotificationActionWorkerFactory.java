package app.injection;

import android.content.Context;

import androidx.work.WorkerParameters;

import app.data.support.DelegatedWorker;
import app.transfer.NotificationActionWorkerEntryPoint;
import app.transfer.TransferNotifier;
import app.auth.EncryptedSessionStore;
import com.pritabex.app.data.repository.FileRepository;
import com.pritabex.app.service.NotificationActionWorker;

/** Worker factory creating NotificationActionWorker with its dependencies from the app component. */
public final class NotificationActionWorkerFactory
        implements NotificationActionWorkerEntryPoint {
    /**
     * Component reference used on each create call to pull fresh provider results.
     */
    public final AppComponent container;

    public NotificationActionWorkerFactory(final AppComponent container) {
        this.container = container;
    }

    @Override
    public DelegatedWorker create(
            final Context appContext, final WorkerParameters params) {
        // Provider results are cast because the component exposes them untyped; a mismatched
        // binding fails at this point.
        final AppComponentImpl component = this.container.component;
        // The notifier comes before the session store here, unlike the auto-download factory, so
        // keep this order in line with the worker constructor.
        return new NotificationActionWorker(
                appContext,
                params,
                ((FileRepository) component.fileRepositoryProvider.get()),
                ((TransferNotifier) component.transferNotifierProvider.get()),
                ((EncryptedSessionStore) component.tokenStoreProvider.get()));
    }
}
