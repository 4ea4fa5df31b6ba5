/*
 * Click handler for the notification permission prompt, with the action chosen by kind. Kind 0
 * hides the prompt, sets the startup login state to false and clears the session notice. Kind 1
 * and any kind above 2 record the prompt as completed in the session store's preferences and hide
 * it. Kind 2 does the same and then requests the notification permission.
 */
package app.injection;

import androidx.compose.runtime.MutableState;

import com.pritabex.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class PermissionPromptAction implements Function0 {
    public PermissionPromptAction(MainActivity activity, MutableState promptState, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.promptState = promptState;
    }
    public final MutableState promptState;
    public final int kind;
    public final MainActivity activity;
    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    // One FALSE value serves both the prompt state and the startup login flow.
                    Boolean hidden = Boolean.FALSE;
                    this.promptState.setValue(hidden);
                    MainActivity activity = this.activity;
                    MutableStateFlow loginState = activity.startupLoginState;
                    loginState.setValue(hidden);
                    activity.sessionNotice.setValue(null);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // apply() updates the preferences in memory at once and writes to disk
                    // asynchronously.
                    this.activity.getTokenStore().getPrefs().edit()
                            .putBoolean("notification_permission_prompt_completed", true).apply();
                    this.promptState.setValue(Boolean.FALSE);
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    MainActivity activity = this.activity;
                    activity.getTokenStore().getPrefs().edit()
                            .putBoolean("notification_permission_prompt_completed", true).apply();
                    this.promptState.setValue(Boolean.FALSE);
                    // The completion flag is written and the prompt hidden before the request, so
                    // the prompt stays dismissed whatever the permission result.
                    activity.requestNotificationPermission();
                    return Unit.INSTANCE;
                }
            // Same as case 1; PermissionPromptButton builds kind 3 for its not-now button, which
            // ends up here.
            default:
                {
                    this.activity.getTokenStore().getPrefs().edit()
                            .putBoolean("notification_permission_prompt_completed", true).apply();
                    this.promptState.setValue(Boolean.FALSE);
                    return Unit.INSTANCE;
                }
        }
    }
}
