/*
 * Launches MainActivity through ActivityScenario against a RelayTestAccounts server and checks
 * what the screen shows, by text and by test tag. The tests cover the signed-out form, sign-in
 * through a deep link read from the server's log, and joining by invite code with approval from a
 * second device. They also cover tab navigation, the notification prompt, a session notice that
 * signs the app out, and the startup error with reset. Startup, sign-in and sign-out finish off
 * the test thread, so every check polls with awaitMain. The server is stopped after each test.
 */
package com.pritabex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.auth.Account
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.join.awaitMain
import app.transfer.initializeFreshWorkManager
import androidx.work.WorkManager
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.repository.RelayTestAccounts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn
import java.security.KeyStore

/** The app started as Android starts it: PritaBexApp from the manifest, then the launcher MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule: ActivityScenario creates the activity, and the rule only finds and acts on
     * nodes in it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Each test instance gets its own accounts server, which stop shuts down.
     */
    private val accounts = RelayTestAccounts()

    @After
    fun stop() = accounts.server.stop()

    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, so this
     * check can be polled by awaitMain.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun showsTheTabs() {
        // Waits for the Remote label first, then asserts all six labels. Each assertion's message
        // is the label, so a failure names the missing tab.
        awaitMain { shows("Remote") }
        listOf("Clipboard", "Contacts", "Devices", "Files", "Remote", "Settings").forEach { assertTrue(it, shows(it)) }
    }

    @Test
    fun signedOutShowsSignInTheAuthDeepLinkOpensTheTabsAndASessionNoticeSignsOut() {
        // The keystore class is installed before the first launch of the test.
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<PritaBexApp>()
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitMain { shows("Server address") }
        }
        // Asks the server for a sign-in link through a client from accounts.retrofit, whose
        // interceptor passes each request on unchanged.
        runBlocking { accounts.retrofit { it.proceed(it.request()) }.create(PritaBexApi::class.java).emailStart(EmailStartRequest("ana@example.org")) }
        // The link is the text after the first ": " of the last log line that starts with "sign-in
        // link".
        val link = Uri.parse(accounts.server.log.last { it.startsWith("sign-in link") }.substringAfter(": "))
        // WorkManager is reinitialized before the signed-in launch, so the single unique work
        // entry counted below comes from this start.
        initializeFreshWorkManager(app, app.workManagerConfiguration)
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link, app, MainActivity::class.java)).use { scenario ->
            showsTheTabs()
            // The server holds exactly one user, and the app's current session must belong to that
            // user.
            assertEquals(accounts.server.users.values.single().id, app.tokenStore.currentAuthSession().userId)
            // Signing in starts the background work and the session check (SessionInvalidationAction).
            assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("pritabex_sync").get().size)
            scenario.onActivity { assertTrue(it.startupLoginState.value) }
            app.tokenStore.invalidateSession("Signed out on another device")
            // A session notice signs the screen out to an empty sign-in form (not the finished attempt or the used link).
            awaitMain { shows("Signed out on another device") && shows("Continue") && shows("Server address") }
        }
        // Signing in again drops the stored notice, so the next start does not sign out again.
        runBlocking { accounts.retrofit { it.proceed(it.request()) }.create(PritaBexApi::class.java).emailStart(EmailStartRequest("ana@example.org")) }
        // last picks the newly logged link, not the one already used.
        val again = Uri.parse(accounts.server.log.last { it.startsWith("sign-in link") }.substringAfter(": "))
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, again, app, MainActivity::class.java)).use {
            showsTheTabs()
            assertEquals(null, app.tokenStore.prefs.getString("session_invalidation_notice", null))
        }
    }

    @Test
    fun savedSessionOpensEachTabAndOffersNotifications() {
        // accounts.phone() is called before launch, so this start opens on the tabs, not on the
        // sign-in form.
        accounts.phone()
        val app = ApplicationProvider.getApplicationContext<PritaBexApp>()
        ActivityScenario.launch(MainActivity::class.java).use {
            showsTheTabs()
            awaitMain { shows("Allow notifications?") }
            compose.onNodeWithText("Allow").performClick()
            // Tapping Allow records the prompt as completed in the token store's prefs.
            assertTrue(app.tokenStore.prefs.getBoolean("notification_permission_prompt_completed", false))
            // Each tab's screen opens with its view model from the app's graph.
            listOf("contacts", "devices", "files", "remote", "settings", "clipboard").forEach {
                compose.onNodeWithTag("nav_$it").performClick()
                // waitForIdle lets the tapped destination compose before its nav tag is checked as
                // selected.
                compose.waitForIdle()
                compose.onNodeWithTag("nav_$it").assertIsSelected()
                // The Files destination is the host's RemoteFilesLambda (mode 2), with no notification route.
                if (it == "files") compose.onNodeWithTag("files_inbox_tab").assertExists()
            }
            // The top bar's settings button opens the Settings tab.
            compose.onNodeWithTag("profile_settings").performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("nav_settings").assertIsSelected()
            // A session notice after every tab has run signs out to the sign-in form.
            app.tokenStore.invalidateSession("Signed out on another device")
            awaitMain { shows("Signed out on another device") && shows("Server address") }
        }
    }

    @Test
    fun theBottomOfATabIsNotUnderTheTabBar() {
        // The same saved session and notification prompt as the test above have to be passed
        // before a tab can be used.
        accounts.phone()
        ActivityScenario.launch(MainActivity::class.java).use {
            showsTheTabs()
            awaitMain { shows("Allow notifications?") }
            compose.onNodeWithText("Allow").performClick()
            compose.onNodeWithTag("nav_devices").performClick()
            awaitMain { compose.onAllNodesWithTag("devices_add").fetchSemanticsNodes().isNotEmpty() }
            // The Devices tab's add button is clicked. Its "Add a device" text must then show
            // while nav_devices stays selected.
            compose.onNodeWithTag("devices_add").performClick()
            awaitMain { shows("Add a device") }
            compose.onNodeWithTag("nav_devices").assertIsSelected()
        }
    }

    @Test
    fun aFreshDeviceJoinsByCodeOnTheServerTypedAtSignIn() {
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<PritaBexApp>()
        // A second device of the same user signs in directly through the API. It supplies the
        // folder and the account-scope invite for the join.
        val laptop = accounts.apiFor(accounts.signIn("ana@example.org", "laptop", "Laptop").accessToken)
        val folderId = runBlocking { laptop.getFolders().body()!!.first().folderId!! }
        val invite = runBlocking { laptop.createAccountScopeInvite(CreateAccountScopeInviteRequest(folderId, "laptop", "Laptop")).body()!! }
        // WorkManager is reinitialized before this launch as well, so the joined start begins with
        // an empty queue.
        initializeFreshWorkManager(app, app.workManagerConfiguration)
        ActivityScenario.launch(MainActivity::class.java).use {
            awaitMain { shows("Server address") }
            // The address typed here is where the join goes. The end of the test checks that the
            // saved identity's relay equals it.
            compose.onNodeWithText("Server address").performTextInput(accounts.server.url)
            compose.onNodeWithText("Join with an invite").performClick()
            awaitMain { shows("Invite link or code") }
            // inviteCode gives the code a user would type for that invite id. The !! fails the
            // test if the server has none.
            compose.onNodeWithText("Invite link or code").performTextInput(accounts.server.inviteCode(invite.inviteId)!!)
            compose.onNodeWithText("Join").performClick()
            // The pairing fingerprint shows while the join waits for approval.
            awaitMain { compose.onAllNodesWithText("Check that your other device shows", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // The laptop reads the one pending join request and approves it. After that the
            // waiting phone finishes joining and shows the tabs.
            val request = runBlocking { laptop.getPendingDeviceJoinRequests(Account("", "", 0, ""), app.tokenStore.currentAuthSession()).body()!!.single() }
            runBlocking { laptop.approveDeviceJoinRequest(request.joinRequestId, Account("", "", 0, "")) }
            showsTheTabs()
            assertEquals(accounts.server.url, app.tokenStore.currentIdentity()!!.relay)
        }
    }

    @Test
    fun unreadableLocalDataShowsTheStartupErrorAndResetLeadsToSignIn() {
        accounts.phone()
        // The keystore lost the master key: the saved session can no longer be opened.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("_androidx_security_master_key_")
        ActivityScenario.launch(MainActivity::class.java).use {
            // Opening the saved session fails, so startup shows its error with Retry. Tapping
            // "Reset this device" and then confirming with "Reset" leads back to the sign-in form.
            awaitMain { shows("Retry") }
            compose.onNodeWithText("Reset this device").performClick()
            compose.onNodeWithText("Reset").performClick()
            awaitMain { shows("Server address") }
        }
    }
}
