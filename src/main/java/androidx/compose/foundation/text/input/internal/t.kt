package androidx.compose.foundation.text.input.internal

import androidx.compose.ui.text.AnnotatedString
import clipboard.ClipboardUiState
import com.pritabex.app.data.model.ClipboardRecentEvent
import kotlin.jvm.functions.Function1

/**
 * d is the clipboard event, p1 the current state, and c whether deletion succeeded. (Kinds 0 to 2,
 * Compose's own text-field semantics lambdas, are built in compose-foundation.)
 */
class t(
    @JvmField val c: Boolean,
    @JvmField val d: Any?,
    @JvmField val b: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (b) {
        else -> {
        val item = d as ClipboardRecentEvent
        val current = p1 as ClipboardUiState
        val pending = current.pendingEvent
        // The delete confirmation is cleared whenever it matches this item, even if deletion
        // failed.
        current.copy(
            confirmDelete = current.confirmDelete?.takeUnless { it == item },
            recentItems = if (c) {
                current.recentItems.filterNot { it.id == item.id }
            } else {
                current.recentItems
            },
            pendingEvent = if (c && (pending == null || pending.id == item.id)) {
                null
            } else {
                pending
            },
            statusMessage = if (c) {
                current.statusMessage
            } else {
                "Could not delete this clipboard item"
            },
        )
        }
    }
}
