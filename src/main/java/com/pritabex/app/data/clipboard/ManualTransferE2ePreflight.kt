/*
 * Groups a transfer's protocol version, relay, and sender and recipient roots with nullable
 * device, account and recipient data; the lifetime and legacy-account fields default to null, so
 * callers may omit them.
 */
package com.pritabex.app.data.clipboard

internal data class ManualTransferE2ePreflight(
    val protocolVersion: Int,
    val relay: String,
    val sender: ManualTransferRoot,
    val recipient: ManualTransferRoot,
    val device: ManualTransferDeviceCertificate?,
    val account: ManualTransferAccountCapability?,
    val recipientUserId: String?,
    val selectedLifetimeProfile: String? = null,
    val lifetimeRegistration: ManualTransferExtendedRegistration? = null,
    val accountLifetimeSupport: ManualTransferAccountLifetimeSupport? = null,
    val legacyAccount: ManualTransferAccountCapability? = null
)
