package app.clipboard

import app.auth.Account
import com.pritabex.app.data.model.ClipboardRecentEvent

/** Saves [clip]'s image through [copy] while [account] is signed in and no other clip is pending ([PendingAction]). */
fun ImageCopyRequest(viewModel: ClipboardViewModel, account: Account, clip: ClipboardRecentEvent, copy: () -> Any?): () -> Boolean =
    PendingAction(viewModel, account, clip) { copy() }
