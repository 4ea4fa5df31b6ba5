package app.transfer

/**
 * Prints as Choose(...) rather than ChooseFromTargets(...).
 */
data class ChooseFromTargets(val targets: List<PeerOption>) : TargetChoice {
    override fun toString(): String = "Choose(targets=$targets)"
}
