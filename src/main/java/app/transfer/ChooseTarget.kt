package app.transfer

/**
 * Send state for picking a target; selectedTargetId may be null.
 */
data class ChooseTarget(
    val targets: List<PeerOption>,
    val imports: List<PritaBexShare>,
    val selectedTargetId: String?,
) : SendState
