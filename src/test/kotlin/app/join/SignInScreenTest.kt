/*
 * Drives the sign-in screen end to end under Robolectric against the relay that RelayStandIn
 * starts. One test types the server address, the e-mail and the code the relay recorded. The other
 * opens the screen with a ParsedAuthLink built from the link the relay logged, and types no code.
 * Both build a real SignInViewModel over an EncryptedSessionStore and a DeviceKeyStore, then poll
 * the main looper through awaitMain until onSignInComplete has fired once. They finish by checking
 * the saved session against the relay's users and devices. The hosted rule chain wraps the compose
 * rule, so the host activity is registered before compose starts it.
 */
package app.join

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.auth.ParsedAuthLink
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.EmailStartRequest
import kotlinx.coroutines.runBlocking
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.RelayStandIn

/** The compose rule's host activity is not in the app manifest: it is registered first. */
internal fun hosted(compose: ComposeContentTestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // addActivityIfNotPresent does nothing when the activity is already known, so this step
        // can run before every test.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    }
}).around(compose)

@RunWith(RobolectricTestRunner::class)
class SignInScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    // Started as a field, so each test instance gets its own relay, and stop() shuts it down after
    // the test.
    private val server = RelayStandIn(0).start()

    @After
    fun stop() = server.stop()

    @Test
    /** Server address and e-mail, send the code, enter it: SignInViewModel saves the session. */
    fun signInOnTheScreenSavesTheSessionAndCompletes() {
        // Installed first in each test, before any store is constructed.
        AndroidKeyStoreStandIn.install()
        val context: Context = ApplicationProvider.getApplicationContext()
        val store = EncryptedSessionStore(context)
        // Counts onSignInComplete calls; awaitMain waits for exactly 1, so two calls between polls
        // would make the wait time out.
        var completed = 0
        compose.setContent {
            SignInScreen(onSignInComplete = { completed++ }, viewModel = SignInViewModel(context, store, DeviceKeyStore(context)))
        }
        // performTextReplacement overwrites any text the field already shows, while the e-mail
        // field only gets text appended.
        compose.onNodeWithText("Server address").performTextReplacement(server.url)
        compose.onNodeWithText("Email").performTextInput("ana@example.org")
        compose.onNodeWithText("Continue").performClick()
        // The Code field appears only after Continue has gone through, so the test polls for it
        // instead of looking it up at once.
        awaitMain { compose.onAllNodesWithText("Code").fetchSemanticsNodes().isNotEmpty() }
        // lastCode returns the code the relay generated for this address, and the !! fails the
        // test if none was sent.
        compose.onNodeWithText("Code").performTextInput(server.lastCode("ana@example.org")!!)
        compose.onNodeWithText("Verify").performClick()
        // Calling waitForIdle inside the condition lets compose recompose between looper steps.
        awaitMain { compose.waitForIdle(); completed == 1 }

        val session = store.currentAuthSession()
        assertEquals(server.url, session.serverUrl)
        assertEquals(server.users.values.single().id, session.userId)
        // Comparing sets checks that the relay registered exactly one device and that it is the
        // one the session stored.
        assertEquals(setOf(session.deviceId), server.devices.keys)
    }

    @Test
    fun authDeepLinkSignsInWithoutTheCode() {
        AndroidKeyStoreStandIn.install()
        val context: Context = ApplicationProvider.getApplicationContext()
        val store = EncryptedSessionStore(context)
        // Calls emailStart directly through Retrofit, without the screen, so the relay logs a
        // sign-in link; the base URL gets a trailing "/" because Retrofit requires one.
        runBlocking { server.url.let { Retrofit.Builder().baseUrl("$it/").addConverterFactory(GsonConverterFactory.create()).build() }
            .create(PritaBexApi::class.java).emailStart(EmailStartRequest("ana@example.org")) }
        // Takes the last log line that starts with "sign-in link" and keeps everything after the
        // first ": " as the URI.
        val link = Uri.parse(server.log.last { it.startsWith("sign-in link") }.substringAfter(": "))
        var completed = 0
        compose.setContent {
            // authId and s must be present (!!), while a missing server parameter is passed on as
            // null.
            SignInScreen(
                ParsedAuthLink(link.getQueryParameter("authId")!!, link.getQueryParameter("s")!!, link.getQueryParameter("server")),
                onSignInComplete = { completed++ },
                viewModel = SignInViewModel(context, store, DeviceKeyStore(context)),
            )
        }
        // Nothing is typed: the link alone must complete sign-in.
        awaitMain { compose.waitForIdle(); completed == 1 }

        assertEquals(server.users.values.single().id, store.currentAuthSession().userId)
    }
}
