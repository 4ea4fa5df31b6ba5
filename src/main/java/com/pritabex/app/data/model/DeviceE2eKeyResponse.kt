/*
 * Reply to a key registration; device id and custody proof flag may be null.
 */
package com.pritabex.app.data.model

data class DeviceE2eKeyResponse(val deviceId: String?, val custodyProofRequired: Boolean? = null)
