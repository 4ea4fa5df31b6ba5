/*
 * Holds service name, version, environment and UTC time, plus optional capabilities.
 */
package com.pritabex.app.data.model

data class VersionResponse(
    val service: String?,
    val version: String?,
    val environment: String?,
    val utc: String?,
    val capabilities: List<String>? = null
)
