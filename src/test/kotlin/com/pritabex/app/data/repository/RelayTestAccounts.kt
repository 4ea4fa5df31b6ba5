package com.pritabex.app.data.repository

import androidx.test.core.app.ApplicationProvider
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.ContactsApi
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.model.EmailVerifyDevice
import com.pritabex.app.data.model.EmailVerifyRequest
import com.pritabex.app.data.model.EmailVerifyResponse
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.RelayStandIn

/** Test setup: the stand-in, devices signed in on it, and the phone's own session store and APIs. */
class RelayTestAccounts {
    val server = RelayStandIn(0).start()

    fun retrofit(auth: Interceptor): Retrofit =
        Retrofit.Builder().baseUrl("${server.url}/").client(OkHttpClient.Builder().addInterceptor(auth).build())
            .addConverterFactory(GsonConverterFactory.create()).build()

    /** The API of another device (or another account), authenticated with its bearer token. */
    fun apiFor(token: String): PritaBexApi =
        retrofit { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
            .create(PritaBexApi::class.java)

    fun contactsApiFor(token: String): ContactsApi =
        retrofit { it.proceed(it.request().newBuilder().header("Authorization", "Bearer $token").build()) }
            .create(ContactsApi::class.java)

    fun signIn(email: String, deviceId: String, name: String = deviceId): EmailVerifyResponse = runBlocking {
        val bare = retrofit { it.proceed(it.request()) }.create(PritaBexApi::class.java)
        bare.emailStart(EmailStartRequest(email))
        bare.emailVerify(EmailVerifyRequest(email, server.lastCode(email)!!, device = EmailVerifyDevice(deviceId, name))).body()!!
    }

    /** Signs the phone in and saves its session in the app's store, as sign-in does. */
    fun phone(email: String = "ana@example.org", deviceId: String = "phone"): EncryptedSessionStore {
        AndroidKeyStoreStandIn.install()
        val signedIn = signIn(email, deviceId, "Pixel")
        val folderId = runBlocking { apiFor(signedIn.accessToken).getFolders().body()!!.first().folderId }
        return EncryptedSessionStore(ApplicationProvider.getApplicationContext()).apply {
            saveSession(server.url, deviceId, "Pixel", signedIn.userId, signedIn.accessToken, signedIn.refreshToken, folderId, email, true)
        }
    }

    fun appApi(store: EncryptedSessionStore): PritaBexApi = retrofit(AuthInterceptor(store)).create(PritaBexApi::class.java)

    fun appContactsApi(store: EncryptedSessionStore): ContactsApi = retrofit(AuthInterceptor(store)).create(ContactsApi::class.java)
}
