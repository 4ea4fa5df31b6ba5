package app.transfer

/** Nothing to choose or send yet. */
object IdleState : SendState
