/*
 * Builds a SyncWorker on each create call. It combines the caller's context and worker parameters
 * with file, device, contact and contact clipboard key repositories, the session store and the
 * push token registrar, each read from the application component that the container holds.
 */
package app.injection;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.work.ListenableWorker;
import app.transfer.ExportWorkerEntryPoint;
import app.transfer.PushTokenRegistrar;
import app.auth.EncryptedSessionStore;
import com.pritabex.app.data.repository.ContactClipboardKeyRepository;
import com.pritabex.app.data.repository.ContactsRepository;
import com.pritabex.app.data.repository.DeviceRepository;
import com.pritabex.app.data.repository.FileRepository;
import com.pritabex.app.service.SyncWorker;

/** Worker factory creating SyncWorker with its dependencies from the app component. */
public final class SyncWorkerFactory implements ExportWorkerEntryPoint {
    public final SwitchingProvider container;

    public SyncWorkerFactory(final SwitchingProvider container) {
        this.container = container;
    }

    @Override
    public ListenableWorker create(
            final Context appContext, final WorkerParameters params) {
        // Reading the component here rather than in the constructor means the providers are
        // resolved for each worker. Each get result is cast to its parameter type, so a binding of
        // another type fails with a ClassCastException.
        final AppComponentImpl component = this.container.component;
        // Eight positional arguments, with the contact key repository last; the order must track the
        // SyncWorker constructor.
        return new SyncWorker(
                appContext,
                params,
                ((FileRepository) component.fileRepositoryProvider.get()),
                ((DeviceRepository) component.deviceRepositoryProvider.get()),
                ((EncryptedSessionStore) component.tokenStoreProvider.get()),
                ((PushTokenRegistrar) component.pushTokenRegistrarProvider.get()),
                ((ContactsRepository) component.contactRepositoryProvider.get()),
                ((ContactClipboardKeyRepository) component.contactClipboardSecurityProvider.get()));
    }
}
