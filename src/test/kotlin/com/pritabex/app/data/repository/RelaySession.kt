package com.pritabex.app.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.model.EmailStartRequest
import com.pritabex.app.data.model.EmailVerifyDevice
import com.pritabex.app.data.model.EmailVerifyRequest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.keystore.AndroidKeyStoreStandIn
import stubs.server.RelayStandIn

/** A device signed in to the stand-in by e-mail code: its session store, API and database. */
class RelaySession(val server: RelayStandIn, email: String, deviceId: String) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val store: EncryptedSessionStore
    val api: PritaBexApi
    val database: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    init {
        AndroidKeyStoreStandIn.install()
        store = EncryptedSessionStore(context)
        api = Retrofit.Builder().baseUrl("${server.url}/")
            .client(OkHttpClient.Builder().addInterceptor(AuthInterceptor(store)).build())
            .addConverterFactory(GsonConverterFactory.create()).build().create(PritaBexApi::class.java)
        runBlocking {
            api.emailStart(EmailStartRequest(email))
            val signedIn = api.emailVerify(EmailVerifyRequest(email, server.lastCode(email), device = EmailVerifyDevice(deviceId, "Phone"))).body()!!
            store.saveSession(server.url, deviceId, "Phone", signedIn.userId, signedIn.accessToken, signedIn.refreshToken, "folder", email, true)
        }
    }

    val account get() = store.currentIdentity()!!
}
