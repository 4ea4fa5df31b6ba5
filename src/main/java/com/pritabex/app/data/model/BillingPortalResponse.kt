/*
 * Billing portal reply; its URL may be null.
 */
package com.pritabex.app.data.model

data class BillingPortalResponse(val url: String?)
