/*
 * Success case of ConfigProvider that carries the participant; asFailure throws
 * IllegalStateException instead of returning a failure.
 */
package com.pritabex.app.data.repository

// Resolution that names the participant.
data class ResolvedParticipant(val participant: String) : ConfigProvider {
    override fun asFailure(): FailureResult = error("Participant resolved")
    override fun toString(): String = "Resolved(participant=$participant)"
}
