package app.transfer

/** What the share target screen shows: [IdleState], [ChooseTarget], [SendingState] or [ErrorState]. */
sealed interface ShareReceiverUiState

/** The share target screen's state, under the name its cards use. */
typealias SendState = ShareReceiverUiState
