/*
 * Exercises e-mail code sign-in and token refresh directly against RelayStandIn, without the app's
 * interceptors. api builds a fresh client for each call and adds a Bearer header only when a token
 * is given, so each step decides which token it sends. The test checks that a verified code yields
 * tokens for one user, that a refresh yields a working access token, and that the same refresh
 * token is refused a second time.
 */
package com.pritabex.app.data.api

import com.pritabex.app.data.model.AuthRefreshRequest
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.model.EmailVerifyDevice
import com.pritabex.app.data.model.EmailVerifyRequest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.server.RelayStandIn

class PritaBexApiSignInTest {
    private val server = RelayStandIn(0).start()

    private fun api(token: String?): PritaBexApi =
        Retrofit.Builder().baseUrl("${server.url}/")
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                val request = chain.request().newBuilder()
                // A null token sends no Authorization header. The start, verify and refresh calls
                // here are all made without one.
                token?.let { request.header("Authorization", "Bearer $it") }
                chain.proceed(request.build())
            }.build())
            .addConverterFactory(GsonConverterFactory.create()).build().create(PritaBexApi::class.java)

    @After
    fun stop() = server.stop()

    @Test
    fun emailCodeSignInGivesTokensThatRefreshOnce() = runBlocking {
        val email = "ana@example.org"
        assertEquals(202, api(null).emailStart(EmailStartRequest(email)).code())
        // The code is read from the server, not from an e-mail. The !! fails the test if none was
        // issued.
        val code = server.lastCode(email)!!
        val device = EmailVerifyDevice("dev1", "Pixel")
        val signedIn = api(null).emailVerify(EmailVerifyRequest(email, code, device = device)).body()!!
        assertEquals("dev1", signedIn.device!!.deviceId)
        // The access token from verify must resolve to the same user id that verify returned.
        assertEquals(signedIn.userId, api(signedIn.accessToken).getMeQuota().body()!!.userId)

        // The refresh call sends the refresh token and device id in its body. The new access token
        // must resolve to the same user.
        val refreshed = api(null).refreshToken(AuthRefreshRequest(signedIn.refreshToken, "dev1")).body()!!
        assertEquals(signedIn.userId, api(refreshed.accessToken).getMeQuota().body()!!.userId)
        // A refresh token works once.
        assertEquals(401, api(null).refreshToken(AuthRefreshRequest(signedIn.refreshToken, "dev1")).code())
    }
}
