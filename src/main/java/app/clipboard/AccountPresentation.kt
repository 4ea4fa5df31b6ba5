/*
 * Pairs an account with the clipboard UI state shown for it.
 */
package app.clipboard

import app.auth.Account

data class AccountPresentation(val owner: Account, val state: ClipboardUiState)
