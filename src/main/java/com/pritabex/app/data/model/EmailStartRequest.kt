/*
 * Starts email sign-in for the given address.
 */
package com.pritabex.app.data.model

data class EmailStartRequest(val email: String)
