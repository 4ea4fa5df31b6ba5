/*
 * Sends requests through the app's OkHttp and Retrofit stack as AppModule builds it, with
 * DynamicBaseUrlInterceptor and AuthInterceptor both reading one EncryptedSessionStore. Each test
 * first signs in with a plain Retrofit client aimed at RelayStandIn and saves the session in the
 * store. It then checks three cases through the stack: the request reaches the stored server with
 * the stored token, a call made for another identity is refused, and a 401 answer ends the
 * session.
 */
package com.pritabex.app.data.api

import androidx.test.core.app.ApplicationProvider
import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.model.EmailVerifyDevice
import com.pritabex.app.data.model.EmailVerifyRequest
import com.pritabex.app.di.AppModule
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.server.RelayStandIn

/** The app's OkHttp/Retrofit stack from AppModule against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiStackTest {
    /**
     * Port 0 lets the server pick a free port. Its url is read after start.
     */
    private val server = RelayStandIn(0).start()
    private val store = EncryptedSessionStore(ApplicationProvider.getApplicationContext())
    private val api: PritaBexApi = AppModule.provideApi(
        AppModule.provideRetrofit(AppModule.provideOkHttpClient(DynamicBaseUrlInterceptor(store), AuthInterceptor(store))),
    )

    @After
    fun stop() = server.stop()

    /** Signs in on the stand-in with an e-mail code and saves the session, as sign-in does. */
    private fun signIn(accessToken: String? = null): String = runBlocking {
        // This client has no interceptors and uses the server's real address, so signing in does
        // not depend on a saved session.
        val direct = Retrofit.Builder().baseUrl("${server.url}/").addConverterFactory(GsonConverterFactory.create())
            .build().create(PritaBexApi::class.java)
        direct.emailStart(EmailStartRequest("ana@example.org"))
        val body = direct.emailVerify(
            EmailVerifyRequest("ana@example.org", server.lastCode("ana@example.org"), device = EmailVerifyDevice("dev1", "Pixel")),
        ).body()!!
        // A given accessToken replaces the issued one. The unauthorized test passes a token the
        // server does not know.
        store.saveSession(server.url, "dev1", "Pixel", body.userId, accessToken ?: body.accessToken, body.refreshToken, "folder1", "ana@example.org", true)
        body.userId
    }

    @Test
    fun requestCarriesTheSessionsServerAndToken() = runBlocking {
        val userId = signIn()
        assertEquals(userId, api.getMeQuota().body()!!.userId)
        // The call without an identity and the call with the current identity both reach the
        // signed-in user.
        assertEquals(userId, api.getMeQuota(store.currentIdentity()).body()!!.userId)
    }

    @Test
    fun requestForAnotherIdentityIsRefused() = runBlocking {
        signIn()
        // The same identity with only the device id changed makes the call throw an IOException
        // with the message clipboard_session_changed.
        val other = store.currentIdentity()!!.copy(device = "dev2")
        val error = runCatching { api.getMeQuota(other) }.exceptionOrNull()
        assertTrue(error is IOException)
        assertEquals("clipboard_session_changed", error!!.message)
    }

    @Test
    fun unknownTokenComesBackUnauthorizedAndEndsTheSession() = runBlocking {
        signIn(accessToken = "unknown")
        // The 401 response is returned to the caller, and afterwards the store no longer holds a
        // session.
        assertEquals(401, api.getMeQuota().code())
        assertFalse(store.hasSession)
    }
}
