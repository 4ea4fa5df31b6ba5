package app.settings;

import io.sentry.k4_2;

import app.auth.AuthSessionSnapshot;
import app.auth.ClipMismatchException;
import app.diagnostics.AppComponent;
import app.ui.savedclips.SettingsActionsLambda;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Maps a numeric action id to one view-model step, so one class can serve every click on the
 * settings screen. Any id without a case falls to the default branch, and every call returns Unit.
 */
public final class SettingsClickAction implements Function0 {
    public final int actionId;
    public final SettingsViewModel viewModel;

    public SettingsClickAction(SettingsViewModel settingsViewModel, int i) {
        this.actionId = i;
        this.viewModel = settingsViewModel;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.actionId;
        SettingsViewModel settingsViewModel = this.viewModel;
        switch (i) {
            // Ids 0 and 5 do the same thing, as do 1 and 6 and the group 2, 3, 4, 8, 10 and 11.
            // Several callers share each behaviour under different ids.
            case 0:
                settingsViewModel.clearTransientFlags();
                break;
            case 1:
                settingsViewModel.resetVerification();
                break;
            case 2:
                settingsViewModel.reloadEmail();
                break;
            case 3:
                settingsViewModel.reloadEmail();
                break;
            case 4:
                settingsViewModel.reloadEmail();
                break;
            case 5:
                settingsViewModel.clearTransientFlags();
                break;
            case 6:
                settingsViewModel.resetVerification();
                break;
            case 7: {
                z7.l1_2 uiState = settingsViewModel.state;
                // The email prompt moves to ENTERING_EMAIL only after the saved-clips warning has
                // been acknowledged; otherwise this click does nothing.
                if (((SettingsUiState) uiState.getValue()).deleteSavedClipsAcknowledged) {
                    uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, null, false, SettingsEmailPrompt.ENTERING_EMAIL, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -35651585, 63));
                    break;
                }
                break;
            }
            case 8:
                settingsViewModel.reloadEmail();
                break;
            case 9: {
                SettingsViewModel viewModelForDelete = this.viewModel;
                z7.l1_2 uiState = viewModelForDelete.state;
                // With no valid session, nothing happens: there is no error and no state change.
                AuthSessionSnapshot sessionSnapshot = viewModelForDelete.validSession();
                if (sessionSnapshot != null) {
                    // The trimmed email is what gets checked and handed on. For example, "  a@b  "
                    // is passed as "a@b", and "   " counts as blank.
                    String email = StringsKt.trim(((SettingsUiState) uiState.getValue()).deleteEmail).toString();
                    if (StringsKt.isBlank(email)) {
                        // A blank email only records the "Email is required" message, and no job
                        // is started.
                        uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, null, false, null, null, null, false, "Email is required", false, false, false, false, null, null, false, false, null, false, null, null, -33554433, 63));
                    } else {
                        uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, null, false, null, null, null, true, null, false, false, false, false, null, null, false, false, null, false, null, null, -50331649, 63));
                        // The state copy comes before the job so the flag it sets is already
                        // visible when SettingsActionsLambda runs.
                        w7.d0.l(androidx.lifecycle.t0_2.i(viewModelForDelete), null, null, new SettingsActionsLambda(viewModelForDelete, sessionSnapshot, email, null, 1), 3);
                    }
                    break;
                }
                break;
            }
            case 10:
                settingsViewModel.reloadEmail();
                break;
            case 11:
                settingsViewModel.reloadEmail();
                break;
            case 12: {
                AuthSessionSnapshot sessionSnapshot = settingsViewModel.validSession();
                // A clear already in progress blocks a second one, so repeated taps start no extra
                // cleanup.
                if (sessionSnapshot != null && !((SettingsUiState) settingsViewModel.state.getValue()).cacheClearing) {
                    try {
                        // Action 18 is handed over as the callback. A ClipMismatchException ends
                        // the action here, before SessionCleanupJob is created.
                        settingsViewModel.tokenStore.saveSession(sessionSnapshot, new SettingsClickAction(settingsViewModel, 18));
                    } catch (ClipMismatchException ignored) {
                        break;
                    }
                    w7.d0.l(androidx.lifecycle.t0_2.i(settingsViewModel), d8.d_2.b, null, new SessionCleanupJob(settingsViewModel, sessionSnapshot, null, 0), 2);
                    break;
                }
                break;
            }
            case 13: {
                z7.l1_2 uiState = settingsViewModel.state;
                uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, true, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -1835009, 63));
                break;
            }
            case 14:
                settingsViewModel.markLoading();
                break;
            case 15: {
                z7.l1_2 uiState = settingsViewModel.state;
                uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, null, false, null, null, null, false, null, false, true, false, false, null, null, false, false, null, false, null, null, -1476395009, 63));
                break;
            }
            case 16: {
                z7.l1_2 uiState = settingsViewModel.state;
                uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, null, false, SettingsEmailPrompt.CONFIRM_WARN, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -102760449, 63));
                break;
            }
            case 17: {
                z7.l1_2 uiState = settingsViewModel.state;
                AuthSessionSnapshot sessionSnapshot = settingsViewModel.validSession();
                if (sessionSnapshot != null) {
                    SettingsUiState value = (SettingsUiState) uiState.getValue();
                    // Logout cleanup starts only when the dialog is showing and saved clips have
                    // been acknowledged; otherwise the click is ignored.
                    if (value.showLogoutDialog && value.logoutSavedClipsAcknowledged) {
                        uiState.k(null, SettingsUiState.copy$default(value, null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -1310721, 63));
                        // Mode 1 of SessionCleanupJob is used here, while the cache path in case
                        // 12 uses mode 0.
                        w7.d0.l(androidx.lifecycle.t0_2.i(settingsViewModel), d8.d_2.b, null, new SessionCleanupJob(settingsViewModel, sessionSnapshot, null, 1), 2);
                        break;
                    }
                }
                break;
            }
            case 18: {
                z7.l1_2 uiState = settingsViewModel.state;
                uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, true, null, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -98305, 63));
                break;
            }
            case 19: {
                // AppComponent(14) goes to k4_2.i before the failure message is read from
                // resources and placed into the state copy.
                k4_2.i(new AppComponent(14));
                z7.l1_2 uiState = settingsViewModel.state;
                uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, settingsViewModel.appContext.getString(com.pritabex.app.R.string.settings_cache_clear_failed_msg), false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -98305, 63));
                break;
            }
            case 20: {
                z7.l1_2 uiState = settingsViewModel.state;
                uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -83886081, 63));
                break;
            }
            case 21: {
                z7.l1_2 uiState = settingsViewModel.state;
                uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -524289, 63));
                break;
            }
            // The default branch handles every id outside 0 to 21, including negative ones.
            default: {
                z7.l1_2 uiState = settingsViewModel.state;
                uiState.k(null, SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -939524097, 63));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
