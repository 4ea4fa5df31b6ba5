/*
 * Deferred action that resets the remote-files view model and publishes the result through its
 * state flow. Variant 0 tears down the current request and pending job, then shows an empty list
 * with an empty browse target. Other variants only drop the devices state and show an empty list
 * with no target.
 */
package app.ui.remotefiles;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.Job;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class ClearStateAction implements Function0 {
    public final int variant;
    public final RemoteFilesViewModel viewModel;

    public ClearStateAction(RemoteFilesViewModel remoteFilesViewModel, int i) {
        this.variant = i;
        this.viewModel = remoteFilesViewModel;
    }

    @Override
    public final Object invoke() {
        RemoteFilesViewModel remoteFilesViewModel;
        switch (this.variant) {
            case 0:
                remoteFilesViewModel = this.viewModel;
                remoteFilesViewModel.cancelCurrentRequest();
                // Bumping the counter makes every token handed out earlier mismatch, so the
                // non-zero variant of CancelTimeoutAction ignores those older actions.
                remoteFilesViewModel.activeDisposable++;
                Job job = remoteFilesViewModel.pendingJob;
                if (job != null) {
                    job.cancel(null);
                }
                // Both the field and its observable copy are cleared after cancelling, so readers
                // of either one see no pending job.
                remoteFilesViewModel.pendingJob = null;
                remoteFilesViewModel.pendingJobState.setValue(null);
                remoteFilesViewModel.files = CollectionsKt.emptyList();
                BrowseTarget detailEntry = new BrowseTarget(null);
                remoteFilesViewModel.devicesState = detailEntry;
                MutableStateFlow stateFlow = remoteFilesViewModel.stateFlow;
                // The same target object is stored in devicesState and in the published state, so
                // both refer to one value.
                ContentState contentState = new ContentState(CollectionsKt.emptyList(), detailEntry);
                stateFlow.getClass();
                stateFlow.setValue(contentState);
                break;
            default:
                remoteFilesViewModel = this.viewModel;
                remoteFilesViewModel.devicesState = null;
                MutableStateFlow stateFlow2 = remoteFilesViewModel.stateFlow;
                ContentState contentState2 = new ContentState(CollectionsKt.emptyList(), null);
                stateFlow2.getClass();
                stateFlow2.setValue(contentState2);
                break;
        }
        return Unit.INSTANCE;
    }
}
