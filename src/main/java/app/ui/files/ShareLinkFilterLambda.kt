/*
 * Filters lists and clipboard state by what the user has hidden, behind one two-argument invoke
 * picked by mode: 0 for contact undo keys, 1 for share-link summaries, anything else for a
 * ClipboardFlowState. Arguments arrive untyped and are cast per mode, so a mismatched pair throws
 * ClassCastException.
 */
package app.ui.files

import app.join.visibleClipboardUndoKeys
import app.ui.contacts.ActionFailedState
import app.ui.contacts.ClipboardFlowState
import app.ui.contacts.ContactUndoKey
import app.ui.contacts.ContentState
import app.ui.contacts.withoutContacts
import com.pritabex.app.data.model.ShareLinkSummary

internal class ShareLinkFilterLambda(private val mode: Int) {
    suspend operator fun invoke(
        first: Any?,
        second: Any?,
    ): Any =
        when (mode) {
            0 -> {
                val undoKeys = first as List<ContactUndoKey>
                val hiddenIds = second as Set<*>

                undoKeys.visibleClipboardUndoKeys(hiddenIds)
            }

            1 -> {
                val shares = first as List<ShareLinkSummary>
                val hiddenIds = second as Set<*>

                // With nothing hidden, the same list instance is returned; otherwise ids a, b, c
                // with {b} hidden leave a and c.
                if (hiddenIds.isEmpty()) shares else shares.filterNot { it.id in hiddenIds }
            }

            else -> {
                invoke(first as ClipboardFlowState, second as Set<ContactUndoKey>)
            }
        }

    suspend operator fun invoke(
        state: ClipboardFlowState,
        hiddenKeys: Set<ContactUndoKey>,
    ): ClipboardFlowState {
        val hiddenIds = hiddenKeys.mapTo(HashSet(), ContactUndoKey::contactUserId)
        // An empty id set returns the state untouched; otherwise ActionFailedState is rebuilt
        // keeping its failure and retryToken, and any other state passes through.
        return if (hiddenIds.isEmpty()) {
            state
        } else {
            // Drop hidden contacts from whatever content the state currently shows.
            when (state) {
                is ContentState -> state.copy(snapshot = withoutContacts(state.snapshot, hiddenIds))
                is ActionFailedState ->
                    ActionFailedState(
                        withoutContacts(state.previousContent, hiddenIds),
                        state.failure,
                        state.retryToken,
                    )
                else -> state
            }
        }
    }
}
