/*
 * Mode 0 polls forever. It reads an account and cursor pair through runLocked, launches a
 * clipboard refresh in the view model scope, and then waits an interval also read through
 * runLocked. When there is no pair it waits 30000 ms. Any other mode returns confirmRepair(true).
 */
package app.clipboard

import androidx.lifecycle.viewModelScope
import app.auth.Account
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PendingOffersPoller(
    private val mode: Int,
    private val viewModel: ClipboardViewModel,
) {
    suspend fun invoke(): Any? {
        when (mode) {
            0 -> {
                while (true) {
                    val pair = viewModel.tokenStore.runLocked(ContactsEmptyState(viewModel, 9)) as Pair<*, *>?
                    val interval: Long
                    if (pair == null) {
                        interval = 30000L
                    } else {
                        // The refresh below is launched rather than awaited, so the delay starts
                        // without waiting for it to finish.
                        val account = pair.first as Account
                        val cursor = pair.second as Long?
                        viewModel.viewModelScope.launch {
                            RefreshClipboardLambda(viewModel, account, cursor).invoke()
                        }
                        interval = (viewModel.tokenStore.runLocked(ContactsEmptyState(viewModel, 10)) as Number).toLong()
                    }
                    delay(interval)
                }
            }
            else -> {
                return viewModel.contactClipboardSecurity.confirmRepair(true)
            }
        }
    }
}
