/*
 * Checks the background work that MainActivity queues after a signed-in start by reading
 * WorkManager's unique work after a launch. Before each test, the static dispatcher field in
 * StartupTask is cleared by reflection and WorkManager is reinitialized, so nothing queued carries
 * over between tests. One test checks the auto-download work's network constraint and runs that
 * work through the app's worker factory. The other checks that a manual transfer already in the
 * queue is kept and updated, and that a second run is appended behind it.
 */
package com.pritabex.app

import androidx.test.core.app.ApplicationProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkManager
import app.join.awaitMain
import app.startup.StartupTask
import app.transfer.WorkScheduler
import app.transfer.initializeFreshWorkManager
import androidx.test.core.app.ActivityScenario
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.service.runEnqueued
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The work the app starts after a signed-in start (StartupLambda), as MainActivity runs it. */
@RunWith(RobolectricTestRunner::class)
class StartWorkTest {
    /**
     * Each test instance gets its own accounts server, which stop shuts down after the test.
     */
    private val accounts = RelayTestAccounts()
    private val app = ApplicationProvider.getApplicationContext<PritaBexApp>()

    /** The share-queue dispatcher lives in a static that outlives a Robolectric test, as WorkManager's does. */
    @Before
    fun freshQueues() {
        // Reflection opens the private field and sets it to null. The receiver is null because the
        // field is static.
        StartupTask::class.java.getDeclaredField("dispatcher").apply { isAccessible = true }.set(null, null)
        initializeFreshWorkManager(app, app.workManagerConfiguration)
    }

    @After
    fun stop() = accounts.server.stop()

    /**
     * Blocks on the future and returns every WorkInfo held under that unique name.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    @Test
    fun autoDownloadOnWifiOnlyIsScheduledForAnUnmeteredNetworkAndRunsThroughTheAppsWorkers() {
        // Both preferences are written to the saved session's prefs before launch, so the start
        // reads them when it schedules work.
        accounts.phone().prefs.edit().putBoolean("auto_download_incoming_files", true).putBoolean("wifi_only_transfers", true).apply()
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitMain { work("pritabex_auto_download").isNotEmpty() }
        }
        val scheduled = work("pritabex_auto_download").single()
        assertEquals(NetworkType.UNMETERED, scheduled.constraints.requiredNetworkType)
        // runEnqueued runs the scheduled work by its id with app.workerFactory, and the test
        // expects a success result.
        assertEquals(ListenableWorker.Result.success(), runBlocking { runEnqueued(app, scheduled.id, app.workerFactory) })
    }

    @Test
    fun queuedManualTransferIsUpdatedAndAnotherRunQueuedAtStart() {
        accounts.phone()
        // Left in the queue from an earlier run, built for any network.
        WorkManager.getInstance(app).enqueueUniqueWork(
            "pritabex_manual_transfer_queue", ExistingWorkPolicy.APPEND_OR_REPLACE, WorkScheduler.buildManualTransferRequest(false, null),
        ).result.get()
        // The id of the one entry already queued, looked up later to show that the start kept it.
        val queued = work("pritabex_manual_transfer_queue").single().id
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitMain { work("pritabex_manual_transfer_queue").size == 2 }
        }
        val queue = work("pritabex_manual_transfer_queue")
        // APPEND_OR_REPLACE keeps both entries under one name. The original id is still there, and
        // both entries now require an unmetered network.
        assertTrue(queue.any { it.id == queued })
        assertEquals(listOf(NetworkType.UNMETERED, NetworkType.UNMETERED), queue.map { it.constraints.requiredNetworkType })
    }
}
