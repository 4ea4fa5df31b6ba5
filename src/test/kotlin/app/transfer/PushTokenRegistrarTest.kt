package app.transfer

import androidx.test.core.app.ApplicationProvider
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.model.EmailVerifyDevice
import com.pritabex.app.data.model.EmailVerifyRequest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class PushTokenRegistrarTest {
    private val server = RelayStandIn(0).start()

    @After
    fun stop() = server.stop()

    private fun api(base: String, client: OkHttpClient = OkHttpClient()): PritaBexApi =
        Retrofit.Builder().baseUrl(base).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(PritaBexApi::class.java)

    @Test
    fun tokenIsRegisteredForThisDeviceAndUnregisteredWithNull() = runBlocking {
        AndroidKeyStoreStandIn.install()
        val store = EncryptedSessionStore(ApplicationProvider.getApplicationContext())
        val signIn = api("${server.url}/")
        signIn.emailStart(EmailStartRequest("ana@example.org"))
        val verified = signIn.emailVerify(
            EmailVerifyRequest("ana@example.org", server.lastCode("ana@example.org")!!, device = EmailVerifyDevice("dev1", "Pixel")),
        ).body()!!
        store.saveSession(server.url, "dev1", "Pixel", verified.userId, verified.accessToken, verified.refreshToken, "f1", null, true)
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor(store)).build()
        val registrar = PushTokenRegistrar(api("${server.url}/", client), store)

        registrar.registerToken("fcm-token-1", null)
        assertEquals("fcm-token-1", server.devices.getValue("dev1").pushToken)

        registrar.registerToken(null, store.currentAuthSession())
        assertNull(server.devices.getValue("dev1").pushToken)
    }
}
