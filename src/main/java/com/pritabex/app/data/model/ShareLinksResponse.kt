/*
 * Wraps a list of ShareLinkSummary items in one object under a links field.
 */
package com.pritabex.app.data.model

data class ShareLinksResponse(val links: List<ShareLinkSummary>)
