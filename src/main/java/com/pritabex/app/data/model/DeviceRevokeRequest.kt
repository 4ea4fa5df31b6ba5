/*
 * Revocation request carrying its reason as a string.
 */
package com.pritabex.app.data.model

data class DeviceRevokeRequest(val reason: String)
