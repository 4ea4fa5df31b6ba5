/*
 * Exercises SignInViewModel directly against the relay, and defines awaitMain, the polling helper
 * that the screen tests also import. setUp builds a fresh store and view model for each test and
 * points it at the relay's URL. Each test requests a code with onContinue and waits for codeSent
 * before it verifies.
 */
package app.join

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.RelayStandIn

/** Runs the main looper until the condition holds (the view models' coroutines resume there). */
internal fun awaitMain(condition: () -> Boolean) {
    // Allows at most 30 seconds of wall time; once that passes, check throws IllegalStateException
    // with "timed out".
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Advances the main looper by 100 ms so posted and delayed work runs; the short real sleep
        // gives work on other threads time to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
class SignInViewModelTest {
    private val server = RelayStandIn(0).start()
    private lateinit var context: Context
    private lateinit var store: EncryptedSessionStore
    private lateinit var vm: SignInViewModel

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        context = ApplicationProvider.getApplicationContext()
        store = EncryptedSessionStore(context)
        vm = SignInViewModel(context, store, DeviceKeyStore(context))
        vm.serverUrl = server.url
    }

    @After
    fun stop() = server.stop()

    @Test
    fun wrongCodeShowsTheEmailCodeErrorAndSavesNothing() {
        vm.onContinue("ana@example.org")
        awaitMain { vm.uiState.value.codeSent }
        // Picks a code that differs from the one sent: "000000", or "111111" if the relay happened
        // to send "000000". It writes the code straight into _uiState.
        vm._uiState.value = vm.uiState.value.copy(code = "000000".takeIf { it != server.lastCode("ana@example.org") } ?: "111111")
        vm.verifyCode()
        awaitMain { !vm.uiState.value.isLoading }

        assertEquals(context.getString(com.pritabex.app.R.string.signin_error_invalid_code_email), vm.uiState.value.error)
        assertFalse(store.hasSession)
    }

    @Test
    fun codeEditedDuringAVerifyDropsTheOldCodesRejection() {
        vm.onContinue("ana@example.org")
        awaitMain { vm.uiState.value.codeSent }
        // The code changes while verification of "000000" is still running; the test waits on busy
        // and expects no error, so the stale code's rejection must be discarded.
        vm.updateCode("000000")
        vm.verifyCode()
        vm.updateCode(server.lastCode("ana@example.org")!!)
        awaitMain { !vm.busy.value }

        assertEquals(null, vm.uiState.value.error)
        assertFalse(vm.uiState.value.isLoading)
        // A second verify with the current code must still succeed and store a session.
        vm.verifyCode()
        awaitMain { store.hasSession }
    }
}
