package com.pritabex.app.data.repository

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteBrowseRepositoryTest {
    private val relay = RelayTestAccounts()

    @After
    fun stop() = relay.server.stop()

    /** The desktop's browse listener: takes the first request addressed to it and answers with [entries]. */
    private suspend fun answerAsDesktop(token: String, entries: List<BrowseEntry>) {
        val http = OkHttpClient()
        fun call(path: String, body: String? = null) = http.newCall(
            Request.Builder().url("${relay.server.url}/$path").header("Authorization", "Bearer $token")
                .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build(),
        ).execute().use { it.body!!.string() }
        while (true) {
            val pending = JsonParser.parseString(call("remote/host/requests")).asJsonArray
            if (pending.size() > 0) {
                val request = pending[0].asJsonObject
                assertEquals("list", request["operation"].asString)
                call("remote/browse/${request["requestId"].asString}/answer",
                    """{"ok":true,"entries":${com.google.gson.Gson().toJson(entries)}}""")
                return
            }
            delay(100)
        }
    }

    @Test
    fun listsTheAccountsDesktopWithoutThisPhoneAndBrowsesItsFolder() = runBlocking {
        val store = relay.phone()
        val desktop = relay.signIn("ana@example.org", "desktop", "Workstation")
        val repository = RemoteBrowseRepository(relay.appApi(store), store, ApplicationProvider.getApplicationContext())
        val session = store.currentAuthSession()

        @Suppress("UNCHECKED_CAST")
        val devices = (repository.findAccessibleFolder(session) as BrowseSuccess<List<RemoteDeviceInfo>>).value
        // The relay lists every device of the folder's owner; the phone leaves itself out.
        assertEquals(listOf("desktop"), devices.map { it.deviceId })

        val entries = listOf(BrowseEntry("Documents", "Documents", true), BrowseEntry("notes.txt", "notes.txt", false))
        val desktopSide = async(kotlinx.coroutines.Dispatchers.IO) { answerAsDesktop(desktop.accessToken, entries) }
        val listing = repository.browseDevice(devices.single(), "", session)
        desktopSide.await()
        assertEquals(BrowseSuccess(entries), listing)
    }
}
