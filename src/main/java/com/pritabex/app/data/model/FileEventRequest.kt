/*
 * Reports one event on a relative path; the time may be omitted.
 */
package com.pritabex.app.data.model

data class FileEventRequest(
    val relativePath: String,
    val type: String,
    val atUtc: String? = null
)
