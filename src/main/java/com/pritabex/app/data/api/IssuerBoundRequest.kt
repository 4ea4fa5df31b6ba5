/*
 * Request tag carrying the bound server URL and authenticate flag.
 */
package com.pritabex.app.data.api

data class IssuerBoundRequest(val serverUrl: String, val authenticate: Boolean)
