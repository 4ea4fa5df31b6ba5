/*
 * Tests RemoteBrowseRepository against a test relay server, with a second device, the desktop,
 * signed in to the same account. answerAsDesktop plays the desktop's side. It runs concurrently on
 * the IO dispatcher, polls the relay for the request that the phone's call creates, checks its
 * operation and posts a JSON answer. Meanwhile the repository call on the test thread waits for
 * that answer. One test lists devices and a folder. The other breaks the downloaded stream after
 * its first read and checks that no temp file is left in cacheDir/downloads.
 */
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
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer
import java.io.File
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.PritaBexApi
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteBrowseRepositoryTest {
    private val relay = RelayTestAccounts()

    @After
    fun stop() = relay.server.stop()

    /** The desktop's browse listener: takes the first request addressed to it, of [operation], and answers with [answer]. */
    private suspend fun answerAsDesktop(token: String, operation: String, answer: String) {
        val http = OkHttpClient()
        // Sends a GET unless a body is given, and then a POST of JSON. use closes the response
        // once its body has been read.
        fun call(path: String, body: String? = null) = http.newCall(
            Request.Builder().url("${relay.server.url}/$path").header("Authorization", "Bearer $token")
                .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build(),
        ).execute().use { it.body!!.string() }
        // Polls every 100 ms and returns only after answering the first pending request, so it
        // keeps looping for as long as none arrives.
        while (true) {
            val pending = JsonParser.parseString(call("remote/host/requests")).asJsonArray
            if (pending.size() > 0) {
                val request = pending[0].asJsonObject
                // A request for another operation fails the assertion on the desktop side, which
                // surfaces at await.
                assertEquals(operation, request["operation"].asString)
                call("remote/browse/${request["requestId"].asString}/answer", answer)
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
        // Runs on IO so the polling does not depend on runBlocking's thread while browseDevice
        // waits for the answer.
        val desktopSide = async(kotlinx.coroutines.Dispatchers.IO) {
            answerAsDesktop(desktop.accessToken, "list", """{"ok":true,"entries":${com.google.gson.Gson().toJson(entries)}}""")
        }
        val listing = repository.browseDevice(devices.single(), "", session)
        desktopSide.await()
        // The entries must come back through the relay unchanged.
        assertEquals(BrowseSuccess(entries), listing)
    }

    @Test
    fun downloadBrokenOffMidStreamLeavesNoTempFile() = runBlocking {
        val store = relay.phone()
        val desktop = relay.signIn("ana@example.org", "desktop", "Workstation")
        // The phone's API, whose file stream fails with an unchecked error after its first read.
        val api = relay.retrofit { chain ->
            val response = AuthInterceptor(store).intercept(chain)
            // Only responses for paths ending in /blob are wrapped; all others pass through as
            // they are.
            if (!chain.request().url.encodedPath.endsWith("/blob")) return@retrofit response
            val source = object : ForwardingSource(response.body!!.source()) {
                var reads = 0
                // The first read passes through, and every later read throws
                // IllegalStateException.
                override fun read(sink: Buffer, byteCount: Long) = if (reads++ == 0) super.read(sink, byteCount) else error("stream broke")
            }
            // A null media type and a length of -1 leave the body's type and size unknown.
            response.newBuilder().body(source.buffer().asResponseBody(null, -1)).build()
        }.create(PritaBexApi::class.java)
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val repository = RemoteBrowseRepository(api, store, context)
        val content = ByteArray(300_000) { it.toByte() }
        // Lowercase hex SHA-256 of the content, sent with it so the digest matches what is
        // delivered.
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
        val desktopSide = async(kotlinx.coroutines.Dispatchers.IO) {
            answerAsDesktop(desktop.accessToken, "fetch", """{"ok":true,"fileName":"big.bin","fileSha256":"$sha","contentBase64":"${java.util.Base64.getEncoder().encodeToString(content)}"}""")
        }
        val result = repository.downloadFile("desktop", "big.bin", "big.bin", store.currentAuthSession())
        desktopSide.await()
        assertTrue(result is Failure)
        // orEmpty also covers a downloads directory that was never created.
        assertEquals(emptyList<String>(), File(context.cacheDir, "downloads").list()?.toList().orEmpty())
    }
}
