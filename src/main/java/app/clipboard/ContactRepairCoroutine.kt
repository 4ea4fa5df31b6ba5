/*
 * Two suspend extensions on ContactClipboardViewModel do their work on Dispatchers.IO and write
 * results back only while the given account still owns the view model's state. runContactRepair
 * invokes PendingOffersPoller and turns success or failure into an errorMessage on a copy of
 * uiState. Its finally block clears isLoading for the owning account. refreshClipboardHistory
 * passes 10 and the account to loadRecentEvents and applies the events and applies through
 * updateForOwner.
 */
package app.clipboard

import app.auth.Account
import app.auth.ClipMismatchException
import com.pritabex.app.R
import com.pritabex.app.data.repository.ContactClipboardSecurityOperation
import com.pritabex.app.data.repository.FailureResult
import com.pritabex.app.data.repository.ServiceSuccess
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ContactClipboardViewModel.runContactRepair(
    account: Account,
) {
    try {
        // Returning early here skips the IO call, but the finally block still runs and clears
        // loading if the account owns the state.
        if (!isCurrentOwner(account)) return
        val result = withContext(Dispatchers.IO) {
            PendingOffersPoller(1, this@runContactRepair).invoke() as ContactClipboardSecurityOperation
        }
        // Ownership is checked again after the IO suspension because the owning account may have
        // changed while it ran, and a stale result is then dropped.
        if (!isCurrentOwner(account)) return
        val newState = when (result) {
            is ServiceSuccess<*> -> uiState.value.copy(
                errorMessage = "New contact identity created. Old keys were preserved; verify contacts before sending again.",
            )
            is FailureResult -> {
                // The failure code goes to Sentry as a warning-level message, while the user sees
                // the localized paused text.
                Sentry.captureMessage(
                    "android_contact_identity_repair_paused:${result.code}",
                    SentryLevel.WARNING,
                )
                uiState.value.copy(
                    errorMessage = appContext.getString(R.string.contact_clipboard_repair_paused),
                )
            }
        }
        postState(newState)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an unconfirmed
        // repair.
        throw e
    } catch (e: Exception) {
        if (isCurrentOwner(account)) {
            showError(
                "Contact identity repair could not be confirmed. Refresh before retrying. " +
                    "[contact_repair_unconfirmed]",
            )
        }
    } finally {
        // Loading ends on every path for the account that still owns the state, including
        // cancellation and failures.
        if (isCurrentOwner(account)) {
            postState(uiState.value.copy(isLoading = false))
        }
    }
}

internal suspend fun ContactClipboardViewModel.refreshClipboardHistory(
    account: Account,
) {
    try {
        val history = withContext(Dispatchers.IO) {
            repository.loadRecentEvents(10, account)
        }
        updateForOwner(account) { it.copy(recentItems = history.events, recentApplies = history.applies) }
    } catch (e: ClipMismatchException) {
        // Mismatched account: leave the state unchanged.
    }
}
