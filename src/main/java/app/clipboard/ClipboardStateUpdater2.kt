package app.clipboard

import com.pritabex.app.data.model.ContactClipboardOfferResponse

// 0: dismisses a contact offer, 1: resets the poll failure count, otherwise counts a failure and pauses polling after three
class ClipboardStateUpdater2(private val owner: ClipboardViewModel, private val action: Int) : (Any?) -> Any? {
    /**
     * Action 0 posts state itself and returns Unit. The others return a changed copy of the state
     * passed in.
     */
    override fun invoke(p1: Any?): Any? {
        when (action) {
            0 -> {
                return run {
                        // p1 must be a ContactClipboardOfferResponse here, or the cast throws
                        // ClassCastException.
                        val offerId = (p1 as ContactClipboardOfferResponse).offerId
                        val current = owner.uiState.value
                        owner.postState(
                            current.copy(
                                dismissedContactClipboardOfferIds =
                                    current
                                        .dismissedContactClipboardOfferIds + offerId,
                            ),
                        )
                        Unit
                    }
            }
            1 -> {
                return run {
                        // Clears the failure count on a successful poll.
                        owner.transferStatus = ClipboardPollHealth(0, false)
                        (p1 as ClipboardUiState)
                            .copy(pollPaused = false)
                    }
            }
            else -> {
                return run {
                        // For example, 2 failures plus 1 gives 3, which pauses polling. Polling
                        // stays paused on later failures until action 1 resets it.
                        val nextFailures =
                            owner.transferStatus
                                .consecutiveFailures + 1
                        owner.transferStatus =
                            ClipboardPollHealth(
                                nextFailures,
                                nextFailures >= 3,
                            )
                        val state = p1 as ClipboardUiState
                        val paused = nextFailures >= 3
                        state.copy(pollPaused = paused)
                    }
            }
        }
    }
}
