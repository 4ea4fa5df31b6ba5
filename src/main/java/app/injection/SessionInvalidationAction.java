/*
 * Handles the session invalidation notice by forcing a logged-out state. Both kinds delete the
 * stored notice from the session store's preferences and clear its live notice state. They also
 * set the logged-out flag and the startup login flow to true, clear the pending deep link and
 * session notice, and then schedule background work. The kinds differ only in the dialog state
 * they leave: kind 0 stores FALSE and any other kind stores null. They also clear the deep link
 * and the session notice in opposite orders.
 */
package app.injection;

import androidx.compose.runtime.MutableState;

import com.pritabex.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.auth.EncryptedSessionStore;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class SessionInvalidationAction implements Function0 {
    public SessionInvalidationAction(MainActivity activity, MutableState loggedOutState, MutableState noticeState, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.loggedOutState = loggedOutState;
        this.noticeState = noticeState;
    }
    public final int kind;
    public final MutableState noticeState;
    public final MainActivity activity;
    public final MutableState loggedOutState;
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    MainActivity activity = this.activity;
                    EncryptedSessionStore tokenStore = activity.getTokenStore();
                    // Removing the preference key and nulling the in-memory notice together keep
                    // the stored and observed notice in step; apply() writes the removal to disk
                    // asynchronously.
                    tokenStore.getPrefs().edit().remove("session_invalidation_notice").apply();
                    tokenStore.getNoticeState().setValue(null);
                    // One TRUE value is shared by the local logged-out state and the activity's
                    // startup login flow.
                    Boolean loggedOut = Boolean.TRUE;
                    this.loggedOutState.setValue(loggedOut);
                    MutableStateFlow loginState = activity.startupLoginState;
                    loginState.setValue(loggedOut);
                    this.noticeState.setValue(Boolean.FALSE);
                    activity.pendingDeepLink.setValue(null);
                    activity.sessionNotice.setValue(null);
                    // Runs last, after every state above has been updated, and passes true.
                    activity.scheduleBackgroundWorkIfLoggedIn(true);
                    return Unit.INSTANCE;
                }
            default:
                {
                    MainActivity activity = this.activity;
                    EncryptedSessionStore tokenStore = activity.getTokenStore();
                    tokenStore.getPrefs().edit().remove("session_invalidation_notice").apply();
                    tokenStore.getNoticeState().setValue(null);
                    Boolean loggedOut = Boolean.TRUE;
                    this.loggedOutState.setValue(loggedOut);
                    MutableStateFlow loginState = activity.startupLoginState;
                    loginState.setValue(loggedOut);
                    activity.sessionNotice.setValue(null);
                    activity.pendingDeepLink.setValue(null);
                    // Null here, unlike FALSE in kind 0, leaves the notice state unset rather than
                    // false, so code that compares it with FALSE sees different values for the two
                    // kinds.
                    this.noticeState.setValue(null);
                    activity.scheduleBackgroundWorkIfLoggedIn(true);
                    return Unit.INSTANCE;
                }
        }
    }
}
