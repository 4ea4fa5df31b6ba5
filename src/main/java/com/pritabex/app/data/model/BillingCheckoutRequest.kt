/*
 * Checkout request whose plan is "pro" unless the caller names another.
 */
package com.pritabex.app.data.model

data class BillingCheckoutRequest(val plan: String = "pro")
