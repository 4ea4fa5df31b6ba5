/*
 * One page of clipboard offers; items and nextCursor may each be null.
 */
package com.pritabex.app.data.model

data class ContactClipboardOfferPageResponse(val items: List<ContactClipboardOfferResponse>?, val nextCursor: String?)
