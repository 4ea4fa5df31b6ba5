/*
 * Runs the follow-up for an error state on the remote files screen, with the branch fixed by the
 * kind given at construction. Both branches first look up the captured state's action token
 * through resolveSession, and a null pair ends the call with nothing done. Kind 0 moves straight
 * to the resolved session. Other kinds look at the resolved state and, for an error tied to a
 * device, hand a coroutine to the token store's runLocked inside a FileSecurityCheck.
 */
package app.ui.remotefiles;

import com.pritabex.app.data.repository.DeleteClipboardEventCoroutine;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.ui.files.FileSecurityCheck;

import app.auth.AuthSessionSnapshot;

// Actions of an error state: 0 switches to the resolved session, otherwise an error with a device
// runs its coroutine through the token store and any other state switches to the resolved session.
public final class FileOpenAction implements Function0 {

    public final int kind;
    public final RemoteFilesViewModel browser;
    public final ErrorState holder;

    public FileOpenAction(RemoteFilesViewModel viewModel, ErrorState errorState, int controllerId) {
        this.kind = controllerId;
        this.browser = viewModel;
        this.holder = errorState;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        ErrorState errorState = this.holder;
        RemoteFilesViewModel remoteFilesViewModel = this.browser;
        switch (i) {
            case 0:
                // The token comes from the holder captured at construction, not from whatever
                // state the view model shows when this runs.
                Pair<ResultProvider, AuthSessionSnapshot> pairResolveSession = remoteFilesViewModel.resolveSession(errorState.actionToken);
                if (pairResolveSession != null) {
                    remoteFilesViewModel.onSessionChanged(pairResolveSession.component2());
                }
                return Unit.INSTANCE;
            default:
                Pair<ResultProvider, AuthSessionSnapshot> pairResolveSession2 = remoteFilesViewModel.resolveSession(errorState.actionToken);
                if (pairResolveSession2 != null) {
                    ResultProvider resultProviderComponent1 = pairResolveSession2.component1();
                    AuthSessionSnapshot authSessionSnapshotComponent2 = pairResolveSession2.component2();
                    // The state checked here is the one resolveSession returned, not the captured
                    // holder. So the device branch runs only when that returned state is itself an
                    // error carrying a device.
                    if (resultProviderComponent1 instanceof ErrorState) {
                        ErrorState errorState2 = (ErrorState) resultProviderComponent1;
                        if (errorState2.device != null) {
                            // FileSecurityCheck gets the resolved session, the view model and
                            // false. The coroutine receives the resolved error state, so it works
                            // with that state's device.
                            remoteFilesViewModel.tokenStore.runLocked(new FileSecurityCheck(authSessionSnapshotComponent2, remoteFilesViewModel, false, new DeleteClipboardEventCoroutine(remoteFilesViewModel, authSessionSnapshotComponent2, errorState2, null)));
                        } else {
                            remoteFilesViewModel.onSessionChanged(authSessionSnapshotComponent2);
                        }
                    } else {
                        // A resolved state that is not an error falls back to a plain session
                        // switch, the same as kind 0.
                        remoteFilesViewModel.onSessionChanged(authSessionSnapshotComponent2);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
