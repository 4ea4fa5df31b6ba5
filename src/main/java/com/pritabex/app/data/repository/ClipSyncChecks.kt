package com.pritabex.app.data.repository

import app.auth.Account

/*
 * The checks a [ClipSyncHost]'s stale check (ContactSyncLambda case 5) asks, one member each.
 */

/** Whether a value was rejected. */
fun interface RejectionTracker {
    fun isRejected(value: String): Boolean
}

/** Whether the host stopped. */
fun interface StopSignal {
    fun isStopped(): Boolean
}

/** The key the current reconcile runs under. */
fun interface KeyTracker {
    fun currentKey(): String
}

/** Whether an account is still the current one. */
fun interface CurrentAccountCheck {
    fun isCurrent(account: Account): Boolean
}
