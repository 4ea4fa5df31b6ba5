package clipboard

import android.content.Context
import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.model.ClipboardRecentEvent

/** The session store, under the name the first commit's merged lambdas use for it. */
val ClipboardViewModel.sessionStore: EncryptedSessionStore get() = tokenStore

/** Whether [session] is still the signed-in account. */
fun ClipboardViewModel.isActiveSession(session: Account): Boolean = isCurrentOwner(session)

fun ClipboardViewModel.updateState(state: ClipboardUiState) = postState(state)

val ClipboardViewModel.context: Context get() = appContext

/** This state with [history] as its recent items. */
fun ClipboardUiState.copy(history: List<ClipboardRecentEvent>): ClipboardUiState = copy(recentItems = history)
