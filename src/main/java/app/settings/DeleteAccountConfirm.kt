package app.settings

import android.content.Context
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Confirms the account deletion with the e-mailed code; a 204 ends in the local cleanup (AccountDeleteConfirmJob). */
fun SettingsViewModel.confirmDeleteAccount(context: Context) {
    val session = validSession() ?: return
    val current = state.value
    if (current.deleteLoading) return
    state.value = current.copy(deleteLoading = true, deleteError = null)
    viewModelScope.launch {
        AccountDeleteConfirmJob(this@confirmDeleteAccount, session, current.deleteEmail.trim(), current.deleteCode.trim(), context).run()
    }
}
