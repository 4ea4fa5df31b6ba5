/*
 * Runs one sync attempt through the cache manager's retry wrapper, keyed by key.
 */
package com.pritabex.app.data.repository

import app.auth.Account

internal suspend fun ClipSyncHost.runRetryAttempt(
    attempt: Int,
    key: String,
    session: Account,
    label: String,
) {
    cacheManager.runWithRetry(key) { syncAttempt(attempt, label, session) }
}
