package app.clipboard

import app.auth.Account
import com.pritabex.app.data.model.ClipboardRecentEvent

/**
 * Pairs a recent clipboard event with the account it belongs to.
 */
data class OwnedClipboardItem(
    @JvmField val owner: Account,
    val item: ClipboardRecentEvent,
)
