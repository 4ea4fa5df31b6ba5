/*
 * Identifies an import by its scope id together with a generation number.
 */
package com.pritabex.app.data.repository

data class ImportScope(
    val scopeId: String,
    val generation: Long,
)
