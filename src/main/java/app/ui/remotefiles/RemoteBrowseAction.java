/*
 * Acts on a browse target, with the branch chosen by kind, using the view model's devicesState,
 * stateFlow, tokenStore, browseRepository and pendingJob. Kind 1 decides whether a target is still
 * live and pairs the current state with a session to act under. Kinds 0 and 2 call resolveSession
 * and act only when it returns a pair: kind 0 sends through runLocked, and kind 2 cancels the
 * pending job.
 */
package app.ui.remotefiles;

import com.pritabex.app.data.repository.ClipboardSendLambda;
import com.pritabex.app.data.repository.RemoteBrowseRepository;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.ui.files.FileSecurityCheck;

import app.auth.AuthSessionSnapshot;

import kotlinx.coroutines.Job;

// Actions on a browse target: 0 runs the target's action through the token store, 1 resolves the
// current state and session for the target (null when the target is stale), 2 cancels the pending job.
public final class RemoteBrowseAction implements Function0 {

    public final int kind;
    public final RemoteFilesViewModel browser;

    public final BrowseTarget target;

    public RemoteBrowseAction(BrowseTarget target, RemoteFilesViewModel viewModel) {
        // The two-argument constructor always builds the kind 1 resolver.
        this.kind = 1;
        this.target = target;
        this.browser = viewModel;
    }

    public RemoteBrowseAction(RemoteFilesViewModel viewModel, BrowseTarget target, int controllerId) {
        this.kind = controllerId;
        this.browser = viewModel;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                RemoteFilesViewModel remoteFilesViewModel = this.browser;
                Pair<ResultProvider, AuthSessionSnapshot> pairResolveSession = remoteFilesViewModel.resolveSession(this.target);
                if (pairResolveSession != null) {
                    ResultProvider resultProviderComponent1 = pairResolveSession.component1();
                    AuthSessionSnapshot authSessionSnapshotComponent2 = pairResolveSession.component2();
                    // FileSecurityCheck gets true here, where the other actions pass false.
                    // ClipboardSendLambda receives both the resolved state and the session.
                    remoteFilesViewModel.tokenStore.runLocked(new FileSecurityCheck(authSessionSnapshotComponent2, remoteFilesViewModel, true, new ClipboardSendLambda(resultProviderComponent1, remoteFilesViewModel, authSessionSnapshotComponent2, null)));
                }
                return Unit.INSTANCE;
            case 1:
                RemoteFilesViewModel remoteFilesViewModel2 = this.browser;
                RemoteBrowseRepository remoteBrowseRepository = remoteFilesViewModel2.browseRepository;
                BrowseTarget browseTarget = this.target;
                if (browseTarget != null) {
                    // Both checks compare references, not contents. The target must be the very
                    // object held in devicesState and the one returned by the current state's
                    // provideResult. A target kept from an earlier state fails even if its values
                    // are equal.
                    if (browseTarget == remoteFilesViewModel2.devicesState && browseTarget == ((ResultProvider) remoteFilesViewModel2.stateFlow.getValue()).provideResult()) {
                        ResultProvider resultProvider = (ResultProvider) remoteFilesViewModel2.stateFlow.getValue();
                        AuthSessionSnapshot authSessionSnapshot = browseTarget.item;
                        if (authSessionSnapshot == null) {
                            // Without a session only an empty content state falls back to the current one.
                            if (!(resultProvider instanceof ContentState) || !((ContentState) resultProvider).items.isEmpty()) {
                                return null;
                            }
                            // Example: a null session with a ContentState of zero items borrows
                            // the token store's current session. With one or more items, or any
                            // other state, the method returns null at once without logging.
                            authSessionSnapshot = remoteFilesViewModel2.tokenStore.currentAuthSession();
                        }
                        // Whichever session was chosen must still be current in the token store.
                        // Otherwise the attempt is logged as stale and no pair is returned.
                        if (remoteFilesViewModel2.tokenStore.currentIfMatches(authSessionSnapshot) == null) {
                            remoteBrowseRepository.getClass();
                            Analytics.logEvent("remote_browse_action_stale");
                            return null;
                        }
                        return TuplesKt.to(resultProvider, authSessionSnapshot);
                    }
                }
                // Reached when the target is not the live one. A null target returns null without
                // logging an event.
                if (browseTarget != null) {
                    remoteBrowseRepository.getClass();
                    Analytics.logEvent("remote_browse_action_stale");
                }
                return null;
            default:
                RemoteFilesViewModel remoteFilesViewModel3 = this.browser;
                // The job is cancelled only while the target still resolves. If it does not, the
                // pending job is left running.
                if (remoteFilesViewModel3.resolveSession(this.target) != null) {
                    Job job = remoteFilesViewModel3.pendingJob;
                    if (job != null) {
                        // Passing null cancels the job with the default cancellation cause.
                        job.cancel(null);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
