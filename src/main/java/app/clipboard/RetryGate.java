/*
 * Decides, as a Boolean, whether the current clipboard response should be skipped, or returns null
 * when the account is no longer the view model's owner. It shares lastAttemptTime and retryCount
 * with the view model: lastAttemptTime holds the id of the item being counted, and retryCount
 * counts attempts for that id, capped at 3. LatestResponseReducer resets both to 0 when its flag
 * is false, so counting restarts.
 */
package app.clipboard;

import app.auth.Account;
import com.pritabex.app.data.model.ClipboardLatestResponse;
import com.pritabex.app.data.repository.ClipboardPollResult;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

public final class RetryGate implements Function0 {
    public final ClipboardViewModel this$0;
    public final Account item;
    public final boolean pinnedIds;
    public final boolean repoState;
    public final ClipboardPollResult response;
    public final ClipboardLatestResponse selectedIds;

    public RetryGate(ClipboardViewModel clipboardViewModel, Account account, boolean repoState, boolean pinnedIds, ClipboardPollResult clipboardRepoState, ClipboardLatestResponse clipboardLatestResponse) {
        this.this$0 = clipboardViewModel;
        this.item = account;
        this.repoState = repoState;
        this.pinnedIds = pinnedIds;
        this.response = clipboardRepoState;
        this.selectedIds = clipboardLatestResponse;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        ClipboardViewModel clipboardViewModel = this.this$0;
        // A stale owner gets null, not false, so callers can tell the two apart.
        if (!clipboardViewModel.isCurrentOwner(this.item)) {
            return null;
        }
        boolean skip = true;
        // If repoState is set, the result is true without touching the counters. If neither
        // repoState nor pinnedIds is set, the result is false.
        if (!this.repoState) {
            skip = false;
            if (this.pinnedIds) {
                ClipboardPollResult clipboardRepoState = this.response;
                // A result that reports a retryable missing key gives false and leaves the
                // counters unchanged.
                if (clipboardRepoState == null || !clipboardRepoState.getRetryableKeyUnavailable()) {
                    long id = this.selectedIds.getId();
                    // A new item id restarts the count at 0 before it is incremented.
                    if (id != clipboardViewModel.lastAttemptTime) {
                        clipboardViewModel.lastAttemptTime = id;
                        clipboardViewModel.retryCount = 0;
                    }
                    // For a new id 7: first call 1, false; second call 2, false; third call 3,
                    // true. Later calls stay at 3 and keep returning true until the id changes or
                    // the counters are reset.
                    int retryCount = RangesKt.coerceAtMost(clipboardViewModel.retryCount + 1, 3);
                    clipboardViewModel.retryCount = retryCount;
                    skip = retryCount >= 3;
                }
            }
        }
        return Boolean.valueOf(skip);
    }
}
