package com.pritabex.app.data.repository

import app.auth.Account
import java.io.File
import kotlinx.coroutines.Job

/**
 * The account and device a manual E2E operation runs for, as ManualTransferE2eRepository.openScope
 * confirmed them with the relay, and the private state directory of that relay, participant and
 * device.
 */
data class AccountDeviceScope(
    val session: Account,
    val relay: String,
    val participantId: String,
    val deviceId: String,
    val directory: File,
    val job: Job?,
    val remoteKeyMissing: Boolean,
    val approvalPending: Boolean,
) {
    /** The signed-in identity the scope was opened for. */
    val identity: Account get() = session
}
