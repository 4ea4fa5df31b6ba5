/*
 * Builds a ManualTransferWorker whenever the entry point's create is called. It hands the worker
 * the caller's context and parameters, plus a file repository, a batch repository and a session
 * store taken from the application component behind the container.
 */
package app.injection;

import android.content.Context;

import androidx.work.WorkerParameters;

import androidx.work.ListenableWorker;
import app.transfer.UploadWorkerEntryPoint;
import app.auth.EncryptedSessionStore;
import com.pritabex.app.data.repository.BatchRepository;
import com.pritabex.app.data.repository.FileRepository;
import com.pritabex.app.service.ManualTransferWorker;

/**
 * Worker factory creating ManualTransferWorker with FileRepository, BatchRepository and
 * EncryptedSessionStore from the app component.
 */
public final class ManualTransferWorkerFactory implements UploadWorkerEntryPoint {
    public final SwitchingProvider container;

    public ManualTransferWorkerFactory(final SwitchingProvider container) {
        this.container = container;
    }

    @Override
    public ListenableWorker create(
            final Context appContext, final WorkerParameters params) {
        // The component is fetched from the container on every call, so each worker is wired from
        // the providers at creation time rather than when this factory was built.
        final AppComponentImpl component = this.container.component;
        return new ManualTransferWorker(
                appContext,
                params,
                ((FileRepository) component.fileRepositoryProvider.get()),
                ((BatchRepository) component.batchRepositoryProvider.get()),
                ((EncryptedSessionStore) component.tokenStoreProvider.get()));
    }
}
