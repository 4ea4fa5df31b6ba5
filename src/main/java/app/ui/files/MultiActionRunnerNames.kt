package app.ui.files

import app.join.JoinUiState
import app.join.JoinViewModel
import app.settings.SettingsUiState
import com.pritabex.app.data.db.CachedFile
import com.pritabex.app.data.repository.CacheClearResult
import com.pritabex.app.data.repository.Failure
import kotlinx.coroutines.flow.MutableStateFlow

// The names MultiActionRunner's cases read, over the view models' and states' own members.

/** A file row as the selection predicate of case 1 sees it: the cached file it shows. */
class FileRowState(val item: CachedFile)

internal val Failure.reason: String get() = message

internal val CacheClearResult.freedBytes: Long get() = removedBytes

internal fun SettingsUiState.copy(clearingCache: Boolean, cacheMessage: String?): SettingsUiState =
    copy(cacheClearing = clearingCache, cacheMessage = cacheMessage)

internal val JoinViewModel.state: MutableStateFlow<JoinUiState> get() = _uiState

/** Set once the folder membership is accepted, as the join screen's signing-in flag. */
internal val JoinViewModel.activated: MutableStateFlow<Boolean> get() = _isSigningIn

/** The pending code and link are the pending membership's folder and user. */
internal fun JoinUiState.copy(error: String?, pendingCode: String?, pendingLink: String?): JoinUiState =
    copy(error = error, pendingMembershipFolderId = pendingCode, pendingMembershipUserId = pendingLink)

/** The notice is the approval status line. */
internal fun JoinUiState.copy(error: String?, notice: String?): JoinUiState =
    copy(error = error, approvalStatus = notice)
