/*
 * The constructor creates a channel and launches a job through Builders, running a SuspendTask
 * that wraps this controller and persist. emitSnapshot offers null to the channel, then runs
 * RepositorySuspendLambda on Dispatch.background.
 */
package com.pritabex.app.data.repository

import channels.CacheBackend
import common.ChannelFactory
import coroutines.Builders
import coroutines.DeferredResult
import coroutines.Dispatch
import scopes.Scope
import tasks.SuspendTask

class SnapshotSyncController(scope: Scope, persist: RetryAttemptLambda) {
    val channel: CacheBackend = ChannelFactory.create(-1, 6, null)
    val job: DeferredResult = Builders.launch(scope, null, null, SuspendTask(this, persist, null, 9), 3)
    suspend fun emitSnapshot() { channel.offer(null); Builders.withContext(Dispatch.background, RepositorySuspendLambda(this@SnapshotSyncController, null, 0)) }
}
