package app.settings

import androidx.lifecycle.viewModelScope
import app.auth.ClipMismatchException
import com.pritabex.app.data.api.ErrorReportAction
import io.sentry.Sentry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Maps a numeric action id to one view-model step, so one class can serve every click on the
 * settings screen. Any id without a case falls to the default branch, and every call returns Unit.
 */
class SettingsClickAction(
    @JvmField val viewModel: SettingsViewModel,
    @JvmField val actionId: Int,
) : () -> Unit {
    override fun invoke() {
        val settingsViewModel = viewModel
        val uiState = settingsViewModel.state
        when (actionId) {
            // Ids 0 and 5 do the same thing, as do 1 and 6 and the group 2, 3, 4, 8, 10 and 11.
            // Several callers share each behaviour under different ids.
            0, 5 -> settingsViewModel.clearTransientFlags()
            1, 6 -> settingsViewModel.resetVerification()
            2, 3, 4, 8, 10, 11 -> settingsViewModel.reloadEmail()
            7 -> {
                // The email prompt moves to the e-mail entry only after the saved-clips warning has
                // been acknowledged; otherwise this click does nothing.
                if (uiState.value.deleteSavedClipsAcknowledged) {
                    uiState.value = uiState.value.copy(deleteStep = DeleteStep.PASSWORD, deleteError = null)
                }
            }
            9 -> {
                // With no valid session, nothing happens: there is no error and no state change.
                val sessionSnapshot = settingsViewModel.validSession() ?: return
                // The trimmed email is what gets checked and handed on. For example, "  a@b  "
                // is passed as "a@b", and "   " counts as blank.
                val email = uiState.value.deleteEmail.trim()
                if (email.isBlank()) {
                    // A blank email only records the "Email is required" message, and no job
                    // is started.
                    uiState.value = uiState.value.copy(deleteError = "Email is required")
                } else {
                    uiState.value = uiState.value.copy(deleteLoading = true, deleteError = null)
                    // The state copy comes before the job so the flag it sets is already
                    // visible when the job runs.
                    settingsViewModel.viewModelScope.launch { settingsViewModel.requestDeleteCode(sessionSnapshot, email) }
                }
            }
            12 -> {
                val sessionSnapshot = settingsViewModel.validSession()
                // A clear already in progress blocks a second one, so repeated taps start no extra
                // cleanup.
                if (sessionSnapshot != null && !uiState.value.cacheClearing) {
                    try {
                        // Action 18 is handed over as the callback. A ClipMismatchException ends
                        // the action here, before SessionCleanupJob is created.
                        settingsViewModel.tokenStore.runIfCurrentAuthSession(sessionSnapshot, SettingsClickAction(settingsViewModel, 18))
                    } catch (ignored: ClipMismatchException) {
                        return
                    }
                    settingsViewModel.viewModelScope.launch(Dispatchers.IO) { SessionCleanupJob(0, settingsViewModel, sessionSnapshot).run() }
                }
            }
            13 -> uiState.value = uiState.value.copy(showLogoutDialog = true, logoutError = null, logoutSavedClipsAcknowledged = false)
            14 -> settingsViewModel.markLoading()
            15 -> uiState.value = uiState.value.copy(showResetDialog = true, resetSavedClipsAcknowledged = false, resetError = null)
            16 -> uiState.value = uiState.value.copy(deleteStep = DeleteStep.INFO, deleteError = null, deleteSavedClipsAcknowledged = false)
            17 -> {
                val sessionSnapshot = settingsViewModel.validSession() ?: return
                val value = uiState.value
                // Logout cleanup starts only when the dialog is showing and saved clips have
                // been acknowledged; otherwise the click is ignored.
                if (value.showLogoutDialog && value.logoutSavedClipsAcknowledged) {
                    uiState.value = value.copy(showLogoutDialog = false, logoutSavedClipsAcknowledged = false)
                    // Mode 1 of SessionCleanupJob is used here, while the cache path in case
                    // 12 uses mode 0.
                    settingsViewModel.viewModelScope.launch(Dispatchers.IO) { SessionCleanupJob(1, settingsViewModel, sessionSnapshot).run() }
                }
            }
            18 -> uiState.value = uiState.value.copy(cacheClearing = true, cacheMessage = null)
            19 -> {
                // The report goes out before the failure message is read from resources and
                // placed into the state copy.
                Sentry.withScope(ErrorReportAction("settings_cache_clear_failed", 14))
                uiState.value = uiState.value.copy(
                    cacheClearing = false,
                    cacheMessage = settingsViewModel.appContext.getString(com.pritabex.app.R.string.settings_cache_clear_failed_msg),
                )
            }
            20 -> uiState.value = uiState.value.copy(deleteLoading = false, deleteSavedClipsAcknowledged = false)
            21 -> uiState.value = uiState.value.copy(logoutError = null)
            // The default branch handles every id outside 0 to 21, including negative ones.
            else -> uiState.value = uiState.value.copy(showResetDialog = false, resetSavedClipsAcknowledged = false, resetLoading = false)
        }
    }
}
