/*
 * Checkout reply; the payment page URL may be null.
 */
package com.pritabex.app.data.model

data class BillingCheckoutResponse(val checkoutUrl: String?)
