package app.transfer

/** What the share target screen shows: [IdleState], [ChooseTarget], [SendingState] or [ErrorState]. */
sealed interface SendState
