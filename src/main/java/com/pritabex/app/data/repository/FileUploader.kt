package com.pritabex.app.data.repository

/**
 * The manual-transfer host under the name InboxSyncAction and ManualTransferSyncCoroutine give it:
 * establishSession opens the account and device scope, ensureReady brings the scope's state up to
 * date (the state sync registers this device).
 */
typealias FileUploader = ManualTransferE2eRepository

suspend fun FileUploader.ensureReady(scope: AccountDeviceScope, refresh: Boolean) {
    ManualTransferE2eRepository.ensureReady(this, scope, refresh)
}
