package com.pritabex.app.service

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.transfer.WorkScheduler
import app.transfer.initializeFreshWorkManager
import com.pritabex.app.PritaBexApp
import com.google.common.util.concurrent.SettableFuture
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Test helper: runs the enqueued work item [id] (it waits for a network that Robolectric never
 * reports) as WorkManager would, through [factory], with its own input.
 */
suspend fun runEnqueued(context: Context, id: UUID, factory: WorkerFactory): ListenableWorker.Result {
    val spec = withContext(Dispatchers.IO) { WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(id.toString())!! }
    val executor = Executor { it.run() }
    val params = WorkerParameters(id, spec.input, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
        Dispatchers.Unconfined, WorkManagerTaskExecutor(executor), factory, { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() })
    return (factory.createWorker(context, spec.workerClassName, params) as androidx.work.CoroutineWorker).doWork()
}

/** Test helper: schedules the immediate sync as the app does and runs it through the app's worker factory. */
fun runImmediateSync(app: PritaBexApp): ListenableWorker.Result {
    initializeFreshWorkManager(app, app.workManagerConfiguration)
    WorkScheduler.scheduleImmediateSync(app)
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("pritabex_sync_immediate").get().single()
    return runBlocking { runEnqueued(app, work.id, app.workerFactory) }
}
