package com.pritabex.app.data.repository

import app.auth.Account

/**
 * The retried sync attempt that a [SnapshotSyncController] persists each snapshot with: the
 * attempt [attempt] of [host] for [session], retried under [key] ([runRetryAttempt]).
 */
class RetryAttemptLambda(
    private val host: ClipSyncHost,
    private val attempt: Int,
    private val key: String,
    private val session: Account,
    private val label: String,
) {
    suspend operator fun invoke() = host.runRetryAttempt(attempt, key, session, label)
}
