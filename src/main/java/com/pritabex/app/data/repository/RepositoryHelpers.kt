/*
 * Provides stateless helpers that map relay outcomes to status names and clean file names and
 * categories.
 */
package com.pritabex.app.data.repository

import java.io.File

object RepositoryHelpers {
    private val safeNamePattern = Regex("[a-z0-9_]{1,64}")

    fun statusName(outcome: RelayOutcome): String =
        when (outcome) {
            RelayOutcome.NOT_ATTEMPTED -> "not_attempted"
            RelayOutcome.DEFINITIVELY_REJECTED -> "definitively_rejected"
            RelayOutcome.AMBIGUOUS -> "ambiguous"
            RelayOutcome.ACCEPTED -> "accepted"
        }

    fun sanitizeFileName(rawFileName: String): String =
        File(rawFileName).name.takeIf { it.isNotBlank() && it != "." && it != ".." } ?: "file"

    fun normalizeCategory(value: String?): String? {
        // Values outside the safe pattern collapse to "other"; null stays null.
        val cleaned = value?.lowercase()?.takeIf { safeNamePattern.matches(it) }
            ?: return if (value != null) "other" else null
        return cleaned
    }
}
