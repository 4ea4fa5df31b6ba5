/*
 * Wraps a device grant with the expected directory revision and whether the compared code was
 * confirmed.
 */
package com.pritabex.app.data.model

data class ContactClipboardDeviceGrantPutRequest(
    val expectedDirectoryRevision: Long,
    val comparedCodeConfirmed: Boolean,
    val grant: ContactClipboardDeviceGrantWire
)
