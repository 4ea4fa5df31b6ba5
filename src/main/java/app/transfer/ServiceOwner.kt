package app.transfer

/** The session a foreground transfer belongs to: epoch, server (relay), account and device. */
data class ServiceOwner(val epoch: Long, val relay: String, val account: String, val device: String)
