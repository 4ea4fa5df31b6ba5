/*
 * Picks the share receiver's content from the current SendState. An idle state shows a searching
 * card, a sending state shows a progress card naming the target, an error state shows an error
 * card, and a ChooseTarget state shows the target picker. Every branch gets the same padded
 * modifier.
 */
package app.transfer

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pritabex.app.R

@Composable
internal fun ShareReceiverContent2(
    padding: PaddingValues,
    state: SendState,
    sendCount: Int,
    onCancel: () -> Unit,
    onSelect: (String?) -> Unit,
    onAction: (ChooseTarget, SendAction) -> Unit,
) {
    val contentModifier = Modifier.padding(padding)
    // The picker's action callback wraps onAction, so the caller receives the same ChooseTarget
    // state the picker was built from, along with the chosen action.
    when (state) {
        IdleState ->
            ShareStatusCard(
                label = androidx.compose.ui.res.stringResource(R.string.share_finding),
                modifier = contentModifier,
            )
        is SendingState ->
            ShareStatusCard(
                label = if (sendCount == 1) {
                    // Only a count of exactly one uses the singular string. Any other count, zero
                    // included, takes the plural string with the count as its format argument; for
                    // example, 3 gives share_sending_many formatted with 3.
                    androidx.compose.ui.res.stringResource(R.string.share_sending_one)
                } else {
                    androidx.compose.ui.res.stringResource(R.string.share_sending_many, sendCount)
                },
                modifier = contentModifier,
                detail = androidx.compose.ui.res.stringResource(R.string.share_to, state.targetName),
            )
        is ErrorState ->
            ShareErrorCard(
                message = state.message,
                onRetry = onCancel,
                modifier = contentModifier,
            )
        is ChooseTarget ->
            ShareTargetPicker(
                targets = state.targets,
                sendCount = sendCount,
                selectedTargetId = state.selectedTargetId,
                onSelect = onSelect,
                onAction = { action -> onAction(state, action) },
                onCancel = onCancel,
                modifier = contentModifier,
            )
    }
}
