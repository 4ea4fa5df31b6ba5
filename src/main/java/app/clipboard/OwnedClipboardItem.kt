package app.clipboard

import app.auth.Account
import com.pritabex.app.data.model.ClipboardRecentEvent

/**
 * Pairs a recent clipboard event with the account it belongs to.
 */
data class OwnedClipboardItem(
    @JvmField val owner: Account,
    val item: ClipboardRecentEvent,
) {
    /** The recent clip, as onRecentClipSelected reads it. */
    val event: ClipboardRecentEvent get() = item

    /** The recent clip's id. */
    val id: Long get() = item.id
}
