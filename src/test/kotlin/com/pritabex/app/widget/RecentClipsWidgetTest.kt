/*
 * Tests the recent-clips widget end to end under Robolectric against the relay that
 * RelayTestAccounts provides. A second device ("laptop", with its own storage) sends one encrypted
 * text clip addressed only to the phone. The test then binds and updates the widget with the
 * phone's session and clip repository, and expects exactly that clip as its only row. A click on
 * the row must start CopyClipActivity, which then puts the clip on the system clipboard. Both the
 * provider and the activity take their dependencies through settable fields, so the test fills
 * them before each one runs.
 */
package com.pritabex.app.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.repository.ClipboardCryptoRepository
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.RelayTestAccounts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecentClipsWidgetTest {
    private val accounts = RelayTestAccounts()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun stop() = accounts.server.stop()

    /**
     * Runs queued main-looper work and checks the condition up to 200 times with 25 ms sleeps,
     * about 5 s in all. It returns silently on timeout, so the assertion that follows is what
     * reports a failure.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
    }

    private fun clips(store: EncryptedSessionStore, storage: Context): ClipboardRepository {
        val api = accounts.appApi(store)
        return ClipboardRepository(api, store, ClipboardCryptoRepository(api, store, DeviceKeyStore(storage)))
    }

    @Test
    fun widgetListsTheRecentClipsAndATapCopiesThatClip() = runBlocking {
        val phone = accounts.phone(deviceId = "phone")
        val laptopStorage = accounts.secondStorage()
        // Separate storage gives the laptop its own DeviceKeyStore, distinct from the phone's.
        val fromLaptop = clips(accounts.phone(deviceId = "laptop", context = laptopStorage), laptopStorage)
        fromLaptop.sendEncrypted("text/plain", "first".toByteArray(), listOf("phone"), null, null)
        val phoneClips = clips(phone, context)

        val manager = AppWidgetManager.getInstance(context)
        val widgetId = 1
        // Binding id 1 to the provider's component lets the shadow manager keep the views that
        // onUpdate sets for that id.
        shadowOf(manager).bindAppWidgetId(widgetId, ComponentName(context, RecentClipsWidgetProvider::class.java))
        RecentClipsWidgetProvider().apply { tokenStore = phone; clipboardRepository = phoneClips }.onUpdate(context, manager, intArrayOf(widgetId))
        // A lambda rather than a value, because the view exists only after the update completes;
        // each use reads it again.
        val rows = { shadowOf(manager).getViewFor(widgetId) as ViewGroup }
        idleUntil { shadowOf(manager).getViewFor(widgetId) != null }
        assertEquals(listOf("first"), (0 until rows().childCount).map { (rows().getChildAt(it) as TextView).text.toString() })

        // A tap on the clip opens CopyClipActivity, which puts that clip on the clipboard.
        rows().getChildAt(0).performClick()
        val controller = Robolectric.buildActivity(CopyClipActivity::class.java, shadowOf(context as Application).nextStartedActivity)
        controller.get().apply { tokenStore = phone; clipboardRepository = phoneClips }
        // Window focus is granted after setup because Android allows clipboard access only to the
        // app that has focus.
        controller.setup().windowFocusChanged(true)
        idleUntil { controller.get().isFinishing }
        assertEquals("first", context.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString())
    }
}
