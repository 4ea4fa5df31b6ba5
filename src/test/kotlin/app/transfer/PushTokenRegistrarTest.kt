/*
 * Checks the push-token registrar against the test relay. Registering a token stores it on this
 * device's record, and registering null with the current auth session clears that record.
 * runBlocking runs the suspend calls in order on the test thread.
 */
package app.transfer

import com.pritabex.app.data.repository.RelayTestAccounts
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTokenRegistrarTest {
    private val accounts = RelayTestAccounts()
    private val server = accounts.server

    @After
    fun stop() = server.stop()

    @Test
    fun tokenIsRegisteredForThisDeviceAndUnregisteredWithNull() = runBlocking {
        val store = accounts.phone(deviceId = "dev1")
        val registrar = PushTokenRegistrar(accounts.appApi(store), store)

        // With no session passed, the registrar still registers the token for the store's device,
        // "dev1".
        registrar.registerToken("fcm-token-1", null)
        assertEquals("fcm-token-1", server.devices.getValue("dev1").pushToken)

        registrar.registerToken(null, store.currentAuthSession())
        assertNull(server.devices.getValue("dev1").pushToken)
    }
}
