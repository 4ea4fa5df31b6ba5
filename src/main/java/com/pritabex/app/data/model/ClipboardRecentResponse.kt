/*
 * Bundles a limit with lists of recent clipboard events and applies.
 */
package com.pritabex.app.data.model

data class ClipboardRecentResponse(
    val limit: Int,
    val events: List<ClipboardRecentEvent>,
    val applies: List<ClipboardRecentApply>
)
