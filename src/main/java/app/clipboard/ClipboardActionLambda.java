/*
 * Bundles a dozen ClipboardViewModel actions into one Function0, with $id$ choosing the branch
 * that invoke runs. Some branches forward to sendItem or post a copy of uiState carrying a fixed
 * message. Others read the token store and return the current Account, but only while the view
 * model's scope job is active and a session exists. The rest clear or hand off fields the view
 * model shares with RetryGate and LatestResponseReducer, such as pendingState, sequence,
 * lastAttemptTime and retryCount. Branch 4 calls the view model's tokenListener, which is itself
 * an instance of this class, so it runs whichever branch that instance's id selects.
 */
package app.clipboard;

import androidx.lifecycle.ViewModelKt;

import app.auth.Account;
import app.auth.EncryptedSessionStore;
import com.pritabex.app.data.repository.RepositoryLambda;

import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;

/**
 * Actions bound to a {@link ClipboardViewModel}; {@code $id$} selects which one runs.
 */
public final class ClipboardActionLambda implements Function0 {
    /**
     * Branch selector, fixed at construction; any value above 11 runs the default branch.
     */
    public final int $id$;
    /**
     * View model whose fields and methods every branch reads or changes.
     */
    public final ClipboardViewModel this$0;

    public ClipboardActionLambda(ClipboardViewModel clipboardViewModel, int id) {
        this.$id$ = id;
        this.this$0 = clipboardViewModel;
    }

    @Override
    public final Object invoke() {
        // Each branch returns either Unit.INSTANCE or a value: an Account, a Pair, an
        // OwnedClipboardItem, a Long, or null.
        switch (this.$id$) {
            case 0:
                // Branches 0 and 1 differ only in the flag passed to sendItem.
                this.this$0.sendItem(false);
                return Unit.INSTANCE;
            case 1:
                this.this$0.sendItem(true);
                return Unit.INSTANCE;
            case 2: {
                ClipboardViewModel viewModel = this.this$0;
                // Builds the new state from the current uiState value with copy$default and posts
                // it through postState.
                viewModel.postState(ClipboardUiState.copy$default((ClipboardUiState) viewModel.uiState.getValue(), false, null, null, null, null, null, "Locked on this phone — its key is still being delivered. If it stays locked it was copied before this device joined, so its key was never shared with it", false, null, false, false, false, null, false, false, null, null, false, false, false, null, null, null, false, null, null, null, null, null, null, null, null, false, null, false, null, false, false, -65, 63));
                return Unit.INSTANCE;
            }
            case 3: {
                ClipboardViewModel viewModel = this.this$0;
                CoroutineScope scope = ViewModelKt.getViewModelScope(viewModel);
                EncryptedSessionStore tokenStore = viewModel.tokenStore;
                Job job = scope.getCoroutineContext().get(Job.Key);
                // The Job comes from the viewModelScope context, and a cancelled or missing job
                // yields null. The identity is read only after getHasSession reports true, so
                // callers get null, not an Account, once the view model is cleared or signed out.
                return (job != null && job.isActive() && tokenStore.getHasSession()) ? tokenStore.currentIdentity() : null;
            }
            case 4: {
                ClipboardViewModel viewModel = this.this$0;
                EncryptedSessionStore tokenStore = viewModel.tokenStore;
                ClipboardActionLambda listener = viewModel.tokenListener;
                // The listener is removed before it is invoked, so it is no longer registered on
                // the token store when it runs.
                tokenStore.removeListener(listener);
                listener.invoke();
                // pendingState is cleared after the listener has run.
                viewModel.pendingState = null;
                return Unit.INSTANCE;
            }
            case 5: {
                ClipboardViewModel viewModel = this.this$0;
                // Takes pendingState and clears it in one step, so the item is handed out once: a
                // second call returns null until something sets pendingState again.
                OwnedClipboardItem clipboardItem = viewModel.pendingState;
                viewModel.pendingState = null;
                return clipboardItem;
            }
            case 6: {
                // Throttles identity lookups to one per 15000 ms, and sequence holds the time of
                // the last lookup that passed. With sequence at 0 the first call passes. If
                // sequence is 100000, a call at 110000 returns null and one at 115000 returns the
                // account and stores 115000.
                long currentTimeMillis = System.currentTimeMillis();
                ClipboardViewModel viewModel = this.this$0;
                Job job = ViewModelKt.getViewModelScope(viewModel).getCoroutineContext().get(Job.Key);
                if (job != null && job.isActive()) {
                    long sequence = viewModel.sequence;
                    EncryptedSessionStore tokenStore = viewModel.tokenStore;
                    if (currentTimeMillis - sequence >= 15000 && tokenStore.getHasSession()) {
                        Account account = tokenStore.currentIdentity();
                        if (account != null) {
                            // sequence is only advanced when an Account is actually returned, so a
                            // failed lookup does not start a new 15-second wait.
                            viewModel.sequence = currentTimeMillis;
                            return account;
                        }
                    }
                }
                return null;
            }
            case 7: {
                ClipboardViewModel viewModel = this.this$0;
                viewModel.postState(ClipboardUiState.copy$default((ClipboardUiState) viewModel.uiState.getValue(), false, null, null, null, null, null, "Clipboard sending is disabled on this device. Enable it to send again.", false, null, false, false, false, null, false, false, null, null, false, false, false, null, null, null, false, null, null, null, null, null, null, null, null, false, null, false, null, false, false, -65, 63));
                return Unit.INSTANCE;
            }
            case 8: {
                ClipboardViewModel viewModel = this.this$0;
                // Resets all polling and retry bookkeeping. sequence at 0 lets the next branch-6
                // call pass at once, transferStatus restarts with zero failures, and
                // lastAttemptTime and retryCount are the counters RetryGate uses.
                viewModel.pendingSend = null;
                viewModel.pendingSession = null;
                viewModel.sequence = 0L;
                viewModel.transferStatus = new ClipboardPollHealth(0, false);
                viewModel.lastAttemptTime = 0L;
                viewModel.retryCount = 0;
                viewModel.postState(ClipboardUiState.copy$default((ClipboardUiState) viewModel.uiState.getValue(), false, null, null, null, null, null, null, false, null, false, false, false, null, false, false, null, null, false, false, false, null, null, null, false, null, null, null, null, null, null, null, null, false, null, false, null, false, false, -25165890, 63));
                return Unit.INSTANCE;
            }
            case 9: {
                ClipboardViewModel viewModel = this.this$0;
                CoroutineScope scope = ViewModelKt.getViewModelScope(viewModel);
                EncryptedSessionStore tokenStore = viewModel.tokenStore;
                Job job = scope.getCoroutineContext().get(Job.Key);
                if (job != null && job.isActive() && tokenStore.getHasSession()) {
                    Account account = tokenStore.currentIdentity();
                    if (account != null) {
                        // lastCursor is read from uiState after updateForOwner has been called,
                        // and the Pair it goes into pairs the account with the view model's last
                        // cursor.
                        viewModel.updateForOwner(account, new RepositoryLambda(17));
                        return TuplesKt.to(account, ((ClipboardUiState) viewModel.uiState.getValue()).lastCursor);
                    }
                }
                return null;
            }
            case 10: {
                // Poll delay grows with the number of consecutive failures.
                int consecutiveFailures = this.this$0.transferStatus.consecutiveFailures;
                // 0 failures gives 5000 ms, 1 or 2 give 10000 ms, and 3 or more give 30000 ms.
                return Long.valueOf(consecutiveFailures >= 3 ? 30000L : consecutiveFailures >= 1 ? 10000L : 5000L);
            }
            case 11: {
                ClipboardViewModel viewModel = this.this$0;
                // Drops pendingSend and then posts an updated copy of the current state.
                viewModel.pendingSend = null;
                viewModel.postState(ClipboardUiState.copy$default((ClipboardUiState) viewModel.uiState.getValue(), false, null, null, null, null, null, null, false, null, false, false, false, null, false, false, null, null, false, false, false, null, null, null, false, null, null, null, null, null, null, null, null, false, null, false, null, false, false, -2, 63));
                return Unit.INSTANCE;
            }
            default: {
                ClipboardViewModel viewModel = this.this$0;
                // Every id other than 0 to 11 lands here and posts the refresh-failure message.
                viewModel.postState(ClipboardUiState.copy$default((ClipboardUiState) viewModel.uiState.getValue(), false, null, null, null, null, null, "Could not refresh clipboard", false, null, false, false, false, null, false, false, null, null, false, false, false, null, null, null, false, null, null, null, null, null, null, null, null, false, null, false, null, false, false, -65, 63));
                return Unit.INSTANCE;
            }
        }
    }
}
