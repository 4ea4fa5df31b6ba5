package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferE2eState

/** The account and device a manual transfer runs for, under the name the first commit's merged lambdas use for it. */
typealias E2eIdentity = AccountDeviceScope

suspend fun ManualTransferE2eRepository.loadLifetimeState(allowPendingApproval: Boolean): E2eIdentity = openScope(allowPendingApproval)

suspend fun ManualTransferE2eRepository.loadE2eState(scope: E2eIdentity, refresh: Boolean): ManualTransferE2eState = loadState(scope, refresh)

/** Runs [block] under the file lock [key] of [scope]. */
suspend fun <T> ManualTransferE2eRepository.runLocked(scope: E2eIdentity, key: String, block: suspend () -> T): T = withFileLock(scope, key, block)
