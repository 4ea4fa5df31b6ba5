/*
 * Registers a device's E2E public key; clipboardE2eReady is false unless set.
 */
package com.pritabex.app.data.model

data class DeviceE2eKeyRequest(val publicKey: String, val clipboardE2eReady: Boolean = false)
