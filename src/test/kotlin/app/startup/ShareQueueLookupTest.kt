/*
 * Checks that StartupTask, run with a direct executor, hands its callback exactly the ids of the
 * unfinished "pritabex_manual_transfer_queue" work that markShareTransferQueued(true) enqueued.
 * The ids are first read from WorkManager, then compared in order with the list that the
 * StartupTask callback receives.
 */
package app.startup

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import app.transfer.initializeFreshWorkManager
import app.transfer.markShareTransferQueued
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareQueueLookupTest {
    @Test
    fun theShareQueueFlushLooksUpTheQueuedWorkThroughTheFirstCommitLookup() {
        val context = ApplicationProvider.getApplicationContext<Context>().also { initializeFreshWorkManager(it) }
        // get with a 5-second timeout blocks until the enqueue is done, so the lookups below see
        // the work.
        context.markShareTransferQueued(true).get(5, TimeUnit.SECONDS)
        val queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("pritabex_manual_transfer_queue").get()
            .filter { !it.state.isFinished }.map { it.id }
        assertTrue(queued.isNotEmpty())

        // The flush's loader (ShareQueueDispatcher.flushPending): QueryTask over SecureStoreFactory
        // kind 5, the ids picked by c_2 kind 10.
        val done = CountDownLatch(1)
        var ids: List<UUID>? = null
        // Executor { it.run() } runs posted work on the calling thread; the latch still covers a
        // callback delivered from another thread.
        StartupTask(context, Executor { it.run() }) { ids = it; done.countDown() }.run()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Compared as lists, so order counts as well as content.
        assertEquals(queued, ids)
    }
}
