/*
 * Pairs a device certificate with an account capability as one registration.
 */
package com.pritabex.app.data.clipboard

data class ManualTransferE2eRegistration(
    val device: ManualTransferDeviceCertificate,
    val account: ManualTransferAccountCapability
)
