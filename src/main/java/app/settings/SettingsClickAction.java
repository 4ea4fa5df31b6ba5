/*
 * Maps a numeric action id to one change in a SettingsViewModel, so a single Function0 class can
 * serve many click handlers. invoke either delegates to a view-model method or rebuilds the
 * SettingsUiState held in the view model's MutableStateFlow through copy$default. Ids 9, 12 and 17
 * first need validSession() to return a snapshot, and then launch coroutine work: 9 runs
 * SettingsActionsLambda on viewModelScope, and 12 and 17 run SessionCleanupJob on the IO
 * dispatcher. Case 12 also builds a second instance with id 18 and passes it to the token store.
 */
package app.settings;

import io.sentry.Sentry;

import app.ui.savedclips.SettingsActionsLambda;
import kotlin.coroutines.Continuation;

import app.auth.AuthSessionSnapshot;
import app.auth.ClipMismatchException;
import com.pritabex.app.data.api.ErrorReportAction;
import androidx.lifecycle.ViewModelKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.text.StringsKt;

public final class SettingsClickAction implements Function0<Unit> {
    /**
     * Selects the switch branch in invoke; any id outside 0 to 21 falls to the default branch.
     */
    public final int actionId;
    public final SettingsViewModel viewModel;

    public SettingsClickAction(SettingsViewModel settingsViewModel, int i) {
        this.actionId = i;
        this.viewModel = settingsViewModel;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Unit invoke() {
        int i = this.actionId;
        SettingsViewModel settingsViewModel = this.viewModel;
        switch (i) {
            // Several ids share a delegate: 0 and 5 clear transient flags, 1 and 6 reset
            // verification, and 2, 3, 4, 8, 10 and 11 all reload the email, so those ids act the
            // same.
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
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                // The flow moves to the PASSWORD step (the email prompt) only after the saved-clips warning has
                // been acknowledged; otherwise this click does nothing.
                if (((SettingsUiState) uiState.getValue()).getDeleteSavedClipsAcknowledged()) {
                    // In copy$default, a cleared bit in the first mask makes that argument
                    // position (counted from 0 after the state) take the passed value, and a set
                    // bit keeps the current field. Here -35651585 is ~(2^21 + 2^25), so only
                    // position 21 becomes PASSWORD and position 25 becomes null. The second mask,
                    // 63, keeps positions 32 to 37 in every update in this class.
                    uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, false, null, false, DeleteStep.PASSWORD, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -35651585, 63));
                    break;
                }
                break;
            }
            case 8:
                settingsViewModel.reloadEmail();
                break;
            case 9: {
                SettingsViewModel viewModelForDelete = this.viewModel;
                MutableStateFlow<SettingsUiState> uiState = viewModelForDelete.state;
                // A null snapshot means no valid session, so the click changes nothing.
                AuthSessionSnapshot sessionSnapshot = viewModelForDelete.validSession();
                if (sessionSnapshot != null) {
                    String email = StringsKt.trim(((SettingsUiState) uiState.getValue()).getDeleteEmail()).toString();
                    if (StringsKt.isBlank(email)) {
                        // The mask -33554433 is ~2^25, so only position 25 changes, and it
                        // receives the required-email message.
                        uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, false, null, false, null, null, null, false, "Email is required", false, false, false, false, null, null, false, false, null, false, null, null, -33554433, 63));
                    } else {
                        // The mask -50331649 is ~(2^24 + 2^25): position 24 becomes true and any
                        // message at 25 is cleared, and both happen before the job is launched.
                        uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, false, null, false, null, null, null, true, null, false, false, false, false, null, null, false, false, null, false, null, null, -50331649, 63));
                        // EmptyCoroutineContext adds nothing, so the job runs on viewModelScope's
                        // own dispatcher and is cancelled with the view model; the trimmed email
                        // and the snapshot checked above are captured, not read again.
                        BuildersKt.launch(ViewModelKt.getViewModelScope(viewModelForDelete), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new SettingsActionsLambda(1, viewModelForDelete, email, sessionSnapshot).invoke(scope, (Continuation) continuation));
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
                // Acts only with a valid session and while getCacheClearing() is false, so a
                // second click during a clear does nothing.
                if (sessionSnapshot != null && !((SettingsUiState) settingsViewModel.state.getValue()).getCacheClearing()) {
                    try {
                        // Case 18 is handed to the token store with the snapshot; if that call
                        // throws ClipMismatchException, the branch exits and no cleanup job is
                        // launched.
                        settingsViewModel.tokenStore.runIfCurrentAuthSession(sessionSnapshot, new SettingsClickAction(settingsViewModel, 18));
                    } catch (ClipMismatchException ignored) {
                        break;
                    }
                    // Reached only when the token-store call returns normally; the job gets 0 as
                    // its first argument, where case 17 passes 1.
                    BuildersKt.launch(ViewModelKt.getViewModelScope(settingsViewModel), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> new SessionCleanupJob(0, settingsViewModel, sessionSnapshot).run(continuation));
                    break;
                }
                break;
            }
            case 13: {
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                // The mask -1835009 is ~(2^18 + 2^19 + 2^20): position 18 becomes true, 19 becomes
                // null and 20 becomes false.
                uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, true, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -1835009, 63));
                break;
            }
            case 14:
                settingsViewModel.markLoading();
                break;
            case 15: {
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                // The mask -1476395009 is ~(2^27 + 2^28 + 2^30): position 27 becomes true, 28
                // becomes false and 30 becomes null; the default branch sets 27 back to false.
                uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, false, null, false, null, null, null, false, null, false, true, false, false, null, null, false, false, null, false, null, null, -1476395009, 63));
                break;
            }
            case 16: {
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                // The mask -102760449 is ~(2^21 + 2^25 + 2^26), so the delete step returns to INFO
                // and positions 25 and 26 are reset, whereas case 7 leaves 26 as it is.
                uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, false, null, false, DeleteStep.INFO, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -102760449, 63));
                break;
            }
            case 17: {
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                AuthSessionSnapshot sessionSnapshot = settingsViewModel.validSession();
                if (sessionSnapshot != null) {
                    SettingsUiState value = (SettingsUiState) uiState.getValue();
                    // Both flags must be true; if either is false, or the session check fails,
                    // nothing changes and no job starts.
                    if (value.getShowLogoutDialog() && value.getLogoutSavedClipsAcknowledged()) {
                        // The mask -1310721 is ~(2^18 + 2^20), so positions 18 and 20, which case
                        // 13 sets, both become false before the IO job is queued.
                        uiState.setValue(SettingsUiState.copy$default(value, null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -1310721, 63));
                        BuildersKt.launch(ViewModelKt.getViewModelScope(settingsViewModel), Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, continuation) -> new SessionCleanupJob(1, settingsViewModel, sessionSnapshot).run(continuation));
                        break;
                    }
                }
                break;
            }
            case 18: {
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                // The mask -98305 is ~(2^15 + 2^16): position 15 becomes true and any message at
                // 16 is cleared; this is the action that case 12 passes to the token store.
                uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, true, null, false, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -98305, 63));
                break;
            }
            case 19: {
                // The report goes out before the failure message is read from
                // resources and placed into the state copy.
                Sentry.withScope(new ErrorReportAction("settings_cache_clear_failed", 14));
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                // Uses the same mask as case 18, so position 15 returns to false and position 16
                // receives the localized failure text read from the application context.
                uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, settingsViewModel.appContext.getString(com.pritabex.app.R.string.settings_cache_clear_failed_msg), false, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -98305, 63));
                break;
            }
            case 20: {
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                // The mask -83886081 is ~(2^24 + 2^26), setting both positions to false; this
                // includes position 24, which case 9 sets to true before its job.
                uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -83886081, 63));
                break;
            }
            case 21: {
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                // The mask -524289 is ~2^19, so only position 19 is cleared.
                uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -524289, 63));
                break;
            }
            default: {
                MutableStateFlow<SettingsUiState> uiState = settingsViewModel.state;
                // Reached by id 22 or any other unlisted id. The mask -939524097 is ~(2^27 + 2^28
                // + 2^29), setting those three positions to false.
                uiState.setValue(SettingsUiState.copy$default((SettingsUiState) uiState.getValue(), null, null, null, false, null, false, null, false, false, false, false, false, null, 0L, false, false, null, false, false, null, false, null, null, null, false, null, false, false, false, false, null, null, false, false, null, false, null, null, -939524097, 63));
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
