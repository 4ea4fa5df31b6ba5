/*
 * Checks that a download is refused, and leaves no file in the cache, when its bytes do not match
 * the hash the desktop reports. A daemon thread acts as the desktop: it polls the relay for
 * pending host requests and answers each with the bytes of notes.txt under a hash of 64 zeros.
 * Meanwhile the test calls the repository's downloadFile and waits for it to finish. The volatile
 * flag is shared with that thread and ends its loop after the test.
 */
package app.ui.remotefiles

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.google.gson.JsonParser
import com.pritabex.app.data.repository.Failure
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.data.repository.RemoteBrowseRepository
import java.io.File
import java.util.Base64
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteDownloadIntegrityTest {
    private val relay = RelayTestAccounts()
    /**
     * Volatile so the desktop thread sees the false written by stop() on the test thread.
     */
    @Volatile private var desktopRunning = true

    @After
    fun stop() {
        // Cleared before the server stops, so the polling loop exits on its next check.
        desktopRunning = false
        relay.server.stop()
    }

    @Test
    fun aDownloadWhoseBytesDoNotMatchTheDesktopsHashIsRefusedAndDeleted() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = relay.phone()
        val desktopToken = relay.signIn("ana@example.org", "desktop", "Workstation").accessToken
        // The desktop sends notes.txt under the hash of other bytes.
        thread(isDaemon = true) {
            val http = OkHttpClient()
            // Sends the desktop's bearer token, POSTs JSON when a body is given and otherwise
            // GETs, then returns the response body as a string.
            fun call(path: String, body: String? = null) = http.newCall(
                Request.Builder().url("${relay.server.url}/$path").header("Authorization", "Bearer $desktopToken")
                    .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build(),
            ).execute().use { it.body!!.string() }
            val content = Base64.getEncoder().encodeToString("hello from the desktop".toByteArray())
            while (desktopRunning) {
                for (pending in JsonParser.parseString(call("remote/host/requests")).asJsonArray) {
                    val request = pending.asJsonObject
                    // Every pending request gets this same answer, whatever its operation or path.
                    val answer = """{"ok":true,"fileName":"notes.txt","fileSha256":"${"0".repeat(64)}","contentBase64":"$content"}"""
                    call("remote/browse/${request["requestId"].asString}/answer", answer)
                }
                Thread.sleep(50)
            }
        }
        val repository = RemoteBrowseRepository(relay.appApi(store), store, context)

        // Blocks until the download finishes or fails while the desktop thread answers through the
        // relay.
        val result = runBlocking { repository.downloadFile("desktop", "Documents/notes.txt", "notes.txt", store.currentAuthSession()) }

        assertEquals("The downloaded remote file failed its integrity check", (result as Failure).message)
        // listFiles returns null when the downloads folder was never created, so orEmpty lets this
        // pass both then and when the folder is empty.
        assertTrue(File(context.cacheDir, "downloads").listFiles().orEmpty().isEmpty())
    }
}
