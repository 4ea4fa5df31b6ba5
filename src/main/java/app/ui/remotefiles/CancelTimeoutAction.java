/*
 * Deferred action bound to a token that clears view-model state only while that token is still
 * current, so a late run from an older request leaves newer state untouched. Variant 0 checks
 * requestId and clears the loading flag. Other variants check activeDisposable and clear the
 * pending job.
 */
package app.ui.remotefiles;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class CancelTimeoutAction implements Function0 {
    public final int variant;
    public final long token;
    public final RemoteFilesViewModel viewModel;

    public CancelTimeoutAction(long token, RemoteFilesViewModel remoteFilesViewModel, int i) {
        this.variant = i;
        this.token = token;
        this.viewModel = remoteFilesViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                RemoteFilesViewModel remoteFilesViewModel = this.viewModel;
                // Only the request that is still current may clear the loading flag
                if (this.token == remoteFilesViewModel.requestId) {
                    MutableStateFlow loadingFlow = remoteFilesViewModel.isLoading;
                    Boolean bool = Boolean.FALSE;
                    loadingFlow.getClass();
                    loadingFlow.setValue(bool);
                }
                break;
            default:
                RemoteFilesViewModel remoteFilesViewModel2 = this.viewModel;
                // ClearStateAction increments activeDisposable. An action built with token 5
                // therefore finds 6 after a clear and changes nothing.
                if (this.token == remoteFilesViewModel2.activeDisposable) {
                    remoteFilesViewModel2.pendingJobState.setValue(null);
                    remoteFilesViewModel2.pendingJob = null;
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
