/*
 * Drives SettingsScreen under Robolectric. Its view model is wired by newSettingsViewModel over
 * the relay of RelayTestAccounts, the "phone" session store and an in-memory Room database. One
 * test edits the device name in a dialog, flips a switch and logs out, checking the relay and the
 * stored preferences along the way. The other swaps in a UriHandler that always throws
 * ActivityNotFoundException and checks the billing message. WorkManager is reinitialised when the
 * context field is read, before anything else is built.
 */
package app.settings

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.join.awaitMain
import app.join.hosted
import app.transfer.initializeFreshWorkManager
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.repository.RelayTestAccounts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    /**
     * Field initialisers run in order, so WorkManager is fresh before the accounts, store and
     * database below are created.
     */
    private val context: Context = ApplicationProvider.getApplicationContext<Context>().also { initializeFreshWorkManager(it) }
    private val accounts = RelayTestAccounts()
    private val store = accounts.phone()
    /**
     * allowMainThreadQueries lets DAO calls made on the Robolectric main thread run instead of
     * throwing.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun stop() {
        database.close()
        accounts.server.stop()
    }

    /**
     * The device-name dialog saves the trimmed name at the relay; a switch on the screen stores its value;
     * log out from the screen revokes the device and leaves.
     */
    @Test
    fun deviceNameAndSwitchPersistAndLogOutReachesTheServer() {
        var left = 0
        compose.setContent { SettingsScreen(onLogout = { left++ }, viewModel = newSettingsViewModel(accounts, context, store, database)) }
        // Requiring a click action selects the settings row and not other nodes that show the same
        // text.
        compose.onNode(hasText("Device name") and hasClickAction()).performClick()
        // The surrounding spaces check that the name reaches the relay and the store trimmed.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement(" Work phone ")
        // The dialog's Save is PendingJoinDialogLambda kind 2.
        compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performClick()
        // The relay and the local store are awaited separately, and the second wait also lets
        // compose settle.
        awaitMain { accounts.server.devices.getValue("phone").name == "Work phone" }
        awaitMain { compose.waitForIdle(); store.getDeviceName() == "Work phone" }

        // The settings list is the node with a scroll-to-node action; rows further down must be
        // scrolled into view before they can be clicked.
        val list = compose.onNode(hasScrollToNodeAction())
        list.performScrollToNode(hasTestTag("Hide notification content"))
        compose.onNodeWithTag("Hide notification content").performClick()
        compose.onNodeWithTag("Hide notification content").assertIsOff()
        // The pref is read with a default of true, so false proves the value was actually written.
        assertFalse(store.prefs.getBoolean("hide_notification_content", true))

        list.performScrollToNode(hasText("Log out"))
        compose.onNode(hasText("Log out") and hasClickAction()).performClick()
        // onNode demands a single match, so the dialog has exactly one toggleable node; it is
        // clicked before the dialog's Log out.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Log out") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        awaitMain { compose.waitForIdle(); left == 1 }
        // After onLogout has fired once, the test waits for the relay to mark the device revoked,
        // and the local session must be gone.
        awaitMain { accounts.server.devices.getValue("phone").revoked }
        assertFalse(store.hasSession)
        assertEquals(1, left)
    }

    /** A billing page no browser can open is dropped, and the plan row says why. */
    @Test
    fun billingThatNoBrowserOpensSaysSo() {
        val vm = newSettingsViewModel(accounts, context, store, database)
        // Every openUri throws ActivityNotFoundException, as when no activity can handle the URL.
        val noBrowser = object : UriHandler { override fun openUri(uri: String) = throw ActivityNotFoundException() }
        compose.setContent { CompositionLocalProvider(LocalUriHandler provides noBrowser) { SettingsScreen(onLogout = {}, viewModel = vm) } }
        // Writing billingUrl into state directly makes the screen try to open it.
        vm.state.value = vm.state.value.copy(billingUrl = "https://billing.example/checkout")
        // Waits until billingUrl is cleared after the failed open, then checks the message left in
        // billingError.
        awaitMain { compose.waitForIdle(); vm.stateView.value.billingUrl == null }
        assertEquals("No browser could open billing. Try again from another device.", vm.stateView.value.billingError)
    }
}
