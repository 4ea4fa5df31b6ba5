package util

import com.pritabex.app.data.repository.RelayOutcome

/** Reads the relay outcome an outbox row stores as text. */
object RelayOutcomes {
    /** An empty or unknown value means the relay was never reached. */
    fun parse(value: String?): RelayOutcome =
        RelayOutcome.entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) }
            ?: RelayOutcome.NOT_ATTEMPTED
}
