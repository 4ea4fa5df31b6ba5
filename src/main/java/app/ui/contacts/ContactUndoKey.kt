package app.ui.contacts

import android.content.Context
import com.pritabex.app.R

enum class ContactAction { Remove, Block }

/** A removal or block waiting out its undo snackbar. */
data class ContactUndoKey(val contactUserId: String, val kind: ContactAction) {
    fun label(context: Context): String = context.getString(
        if (kind == ContactAction.Remove) R.string.contacts_removed_undo else R.string.contacts_blocked_undo,
    )
}
