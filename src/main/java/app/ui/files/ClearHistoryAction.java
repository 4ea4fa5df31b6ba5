/*
 * Confirm handler for clearing file history owned by an account. When model.isOwner accepts the
 * request's owner, it closes the dialog, looks up that owner's AuthSessionSnapshot through the
 * token store and launches a SuspendAction in the view model scope; kind decides which lookup and
 * which action variant are used. The pending state is cleared in every case, whether the owner is
 * accepted or not.
 */
package app.ui.files;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.saveable.Saver;

import androidx.lifecycle.ViewModelKt;
import app.async.SuspendAction;
import app.auth.Account;
import app.auth.AuthSessionSnapshot;
import app.auth.EncryptedSessionStore;
import app.auth.SessionUtilsKt;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.jvm.functions.Function0;

public final class ClearHistoryAction implements Function0 {
    public final FilesViewModel viewModel;
    public final FileHistoryClearIntent request;
    public final int kind;
    public final MutableState showDialog;
    public final MutableState pending;

    public ClearHistoryAction(FilesViewModel $viewModel, FileHistoryClearIntent $request, int $kind, MutableState $showDialog, MutableState $pending) {
        
        super();
        this.viewModel=$viewModel;
        this.request=$request;
        this.kind=$kind;
        this.showDialog=$showDialog;
        this.pending=$pending;
    
    }

    public final Object invoke() {
        Account owner = this.request.owner;
        FilesViewModel model = this.viewModel;
        
        EncryptedSessionStore store;
        if(model.isOwner(owner)) {
            Saver selector = FilesScreenKt.SelectionSaver;
            this.showDialog.setValue((Object)null);
            AuthSessionSnapshot session;
            // Kind 0 feeds the session found by ConnectionLookup variant 2 straight into a
            // SuspendAction; every other kind goes through a named request first.
            if (this.kind == 0) {
                store = model.tokenStore;
                ConnectionLookup lambda = new ConnectionLookup(model, owner, 2);
                // runLocked returns the lookup's result; a null result means no session was found,
                // so nothing is launched.
                Object result = store.runLocked(lambda);
                session=(AuthSessionSnapshot) result;
                if (result != null) {
                    SuspendAction action = new SuspendAction(
                            model,
                            session,
                            null,
                            11);
                    // launch with CoroutineStart.DEFAULT schedules the work and returns, so invoke
                    // does not wait for it to finish.
                    BuildersKt.launch(ViewModelKt.getViewModelScope(model), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, action);
                }
            } else {
                store = model.tokenStore;
                ConnectionLookup lambda = new ConnectionLookup(model, owner, 0);
                Object lookupResult = store.runLocked(lambda);
                AuthSessionSnapshot session2 = (AuthSessionSnapshot) lookupResult;
                if(session2 != null) {
                    // A request keyed by the session is fetched or created under the name
                    // clearOutboxHistory; a null scope ends the branch without launching anything.
                    ActionScope scope = FilesViewModel.getOrCreateRequest(
                            model,
                            SessionUtilsKt.toSessionKey(session2),
                            "clearOutboxHistory",
                            null, 12);
                    if(scope != null) {
                        SuspendAction action = new SuspendAction(model, scope, session2, null, 20);
                        BuildersKt.launch(
                                ViewModelKt.getViewModelScope(model),
                                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                                action);
                    }
                }
            }
        }
        
        Saver saver = FilesScreenKt.SelectionSaver;
        // Runs on every path, including when isOwner rejects the owner, so the pending value never
        // outlives this click.
        this.pending.setValue((Object)null);
        
        return Unit.INSTANCE;
    }
}
