package app.clipboard

import app.auth.Account
import com.pritabex.app.data.model.ClipboardRecentEvent

/** A history item of [owner] that a copy or delete is working on. */
data class PendingClipboard(val owner: Account, val event: ClipboardRecentEvent)
