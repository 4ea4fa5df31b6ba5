package com.pritabex.app.data.repository

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.transfer.TransferNotifier
import app.trust.ContactClipboardKeyStore
import app.trust.ContactTrustRepository
import com.pritabex.app.data.db.AppDatabase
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

    fun signIn(email: String, deviceId: String, name: String = deviceId, encryptionKey: String? = null): EmailVerifyResponse = runBlocking {
        val bare = retrofit { it.proceed(it.request()) }.create(PritaBexApi::class.java)
        bare.emailStart(EmailStartRequest(email))
        val device = EmailVerifyDevice(deviceId, name, encryptionPublicKey = encryptionKey, supportsE2ee = encryptionKey != null)
        bare.emailVerify(EmailVerifyRequest(email, server.lastCode(email)!!, device = device)).body()!!
    }

    /** Another phone's storage: the app's preferences under their own names, in the same process. */
    fun secondStorage(prefix: String = "second_"): Context = object : ContextWrapper(ApplicationProvider.getApplicationContext()) {
        override fun getApplicationContext(): Context = this
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("$prefix$name", mode)
    }

    /** Signs the phone in with its device key and saves its session in the app's store, as sign-in does. */
    fun phone(
        email: String = "ana@example.org",
        deviceId: String = "phone",
        context: Context = ApplicationProvider.getApplicationContext(),
    ): EncryptedSessionStore {
        AndroidKeyStoreStandIn.install()
        val signedIn = signIn(email, deviceId, "Pixel", DeviceKeyStore(context).getStoredPublicKey())
        val folderId = runBlocking { apiFor(signedIn.accessToken).getFolders().body()!!.first().folderId }
        return EncryptedSessionStore(context).apply {
            saveSession(server.url, deviceId, "Pixel", signedIn.userId, signedIn.accessToken, signedIn.refreshToken, folderId, email, true)
        }
    }

    fun appApi(store: EncryptedSessionStore): PritaBexApi = retrofit(AuthInterceptor(store)).create(PritaBexApi::class.java)

    fun appContactsApi(store: EncryptedSessionStore): ContactsApi = retrofit(AuthInterceptor(store)).create(ContactsApi::class.java)

    /** The phone's FileRepository over its own database, joined as the app's graph joins it. */
    fun files(store: EncryptedSessionStore, context: Context, db: AppDatabase): FileRepository {
        val api = appApi(store)
        val entry = FileEntry2(db.outboxDao(), store, context)
        val keys = ContactClipboardKeyStore(context, store)
        val trust = ContactTrustRepository(db, context)
        val manual = ManualTransferE2eRepository(api, store, DeviceKeyStore(context), ContactClipboardKeyRepository(api, store, keys, trust), keys, trust, context)
        return FileRepository(api, manual, db.cachedFileDao(), db.cachedDeviceDao(), db.outboxDao(), store, entry,
            ClipboardRepository2(store, entry), TransferNotifier(context, store), context)
    }

    /**
     * Both devices hold the account's keys and are registered for sealed transfers. The receiver's
     * copy of the keys is what the sender's device grant hands it when it joins (that step runs in
     * the join flow, not here).
     */
    suspend fun linkDevices(
        sender: FileRepository, senderStore: EncryptedSessionStore, senderContext: Context,
        receiver: FileRepository, receiverStore: EncryptedSessionStore, receiverContext: Context,
    ) {
        sender.syncDeviceSafely(senderStore.currentIdentity()!!).getOrThrow()
        val from = ContactClipboardKeyStore(senderContext, senderStore).protectedPreferences().getOrThrow()
        val to = ContactClipboardKeyStore(receiverContext, receiverStore).protectedPreferences().getOrThrow()
        to.edit().apply { from.all.forEach { (key, value) -> putString(key, value as String) } }.commit()
        receiver.syncDeviceSafely(receiverStore.currentIdentity()!!).getOrThrow()
    }
}
