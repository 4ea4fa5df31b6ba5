package com.pritabex.app.data.repository

// Resolution that names the participant.
data class ResolvedParticipant(val participant: String) : ParticipantResolution {
    override fun toOutcome(): ResolutionOutcome = io.sentry.config.a_2.q(this)
    /**
     * Prints as "Resolved(...)" instead of the data class default name.
     */
    override fun toString(): String = "Resolved(participant=$participant)"
}
