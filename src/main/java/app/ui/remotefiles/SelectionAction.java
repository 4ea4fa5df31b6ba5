/*
 * Handles two list-level actions for a FileList state, picked by kind. Kind 0 hands a kind 2
 * RemoteBrowseAction for the list's token to runLocked, which cancels the pending job if that
 * token still resolves. Any other kind resolves the token itself and moves up one level. A listing
 * with crumbs reloads its parent, while an empty listing or an error returns to the session.
 */
package app.ui.remotefiles;

import com.pritabex.app.data.repository.ListingCoroutine;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import app.ui.files.FileSecurityCheck;

import app.auth.AuthSessionSnapshot;

// Actions of a file list: 0 cancels the pending job for its target, otherwise the listing is
// reloaded from its crumbs, or the resolved session is switched to when there are none.
public final class SelectionAction implements Function0 {

    public final int kind;
    public final RemoteFilesViewModel browser;
    public final FileList holder;

    public SelectionAction(RemoteFilesViewModel viewModel, FileList fileList, int controllerId) {
        this.kind = controllerId;
        this.browser = viewModel;
        this.holder = fileList;
    }

    @Override
    public final Object invoke() {
        int i = this.kind;
        FileList fileList = this.holder;
        RemoteFilesViewModel remoteFilesViewModel = this.browser;
        switch (i) {
            case 0:
                // The cancel is wrapped in runLocked rather than run directly, so it takes the
                // same token store path as the loading actions.
                remoteFilesViewModel.tokenStore.runLocked(new RemoteBrowseAction(remoteFilesViewModel, fileList.actionToken, 2));
                return Unit.INSTANCE;
            default:
                // The token is the captured list's, but the state inspected below is whatever
                // resolveSession returns for it.
                Pair<ResultProvider, AuthSessionSnapshot> pairResolveSession = remoteFilesViewModel.resolveSession(fileList.actionToken);
                if (pairResolveSession != null) {
                    ResultProvider resultProviderComponent1 = pairResolveSession.component1();
                    AuthSessionSnapshot authSessionSnapshotComponent2 = pairResolveSession.component2();
                    boolean z = resultProviderComponent1 instanceof FileList;
                    if (z) {
                        FileList fileList2 = (FileList) resultProviderComponent1;
                        List list = fileList2.crumbs;
                        // With no crumbs there is no parent folder, so the list is left for the
                        // session.
                        if (list.isEmpty()) {
                            remoteFilesViewModel.onSessionChanged(authSessionSnapshotComponent2);
                        } else {
                            // dropLast removes the final crumb, so the parent is listed on the
                            // same device. Example: crumbs [a, b, c] load [a, b], and a single
                            // crumb [a] loads an empty path.
                            remoteFilesViewModel.tokenStore.runLocked(new FileSecurityCheck(authSessionSnapshotComponent2, remoteFilesViewModel, false, new ListingCoroutine(remoteFilesViewModel, fileList2.device, CollectionsKt.dropLast(list, 1), authSessionSnapshotComponent2, null)));
                        }
                    } else if (resultProviderComponent1 instanceof ErrorState) {
                        remoteFilesViewModel.onSessionChanged(authSessionSnapshotComponent2);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
