/*
 * Bundles the device certificate, account capability, extended registration and both lifetime
 * support records into one value; data class equality compares all five fields.
 */
package com.pritabex.app.data.clipboard

data class ManualTransferExtendedRegistration(
    val device: ManualTransferDeviceCertificate,
    val account: ManualTransferAccountCapability,
    val extended: ManualTransferE2eRegistration,
    val lifetimeSupport: ManualTransferLifetimeSupport,
    val accountLifetimeSupport: ManualTransferAccountLifetimeSupport
)
