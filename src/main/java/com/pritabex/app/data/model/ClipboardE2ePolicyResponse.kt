/*
 * End-to-end encryption policy flags for the clipboard plus a key version, all of them required.
 */
package com.pritabex.app.data.model

data class ClipboardE2ePolicyResponse(
    val clipboardE2eEnabled: Boolean,
    val allDevicesSupport: Boolean,
    val keyVersion: Int,
)
