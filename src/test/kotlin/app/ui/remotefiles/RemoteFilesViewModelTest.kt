package app.ui.remotefiles

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import app.join.awaitMain
import app.join.hosted
import layout.CloseIcon
import layout.LayoutSpecs
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.RemoteDeviceInfo
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.data.repository.RemoteBrowseRepository
import java.security.MessageDigest
import java.util.Base64
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteFilesViewModelTest {
    private val relay = RelayTestAccounts()
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    @Volatile private var desktopRunning = true
    /** The desktop refuses its first listing of a folder once. */
    @Volatile private var folderBusy = true
    /** The desktop has no folders approved for its first two root listings (the repository asks twice). */
    @Volatile private var rootRefusals = 2

    @After
    fun stop() {
        desktopRunning = false
        relay.server.stop()
    }

    private val documents = BrowseEntry("Documents", "Documents", true)
    private val notes = BrowseEntry("notes.txt", "Documents/notes.txt", false)

    /** The desktop's browse listener: lists its two folders and sends notes.txt when fetched. */
    private fun runDesktop(token: String) = thread(isDaemon = true) {
        val http = OkHttpClient()
        fun call(path: String, body: String? = null) = http.newCall(
            Request.Builder().url("${relay.server.url}/$path").header("Authorization", "Bearer $token")
                .apply { if (body != null) post(body.toRequestBody("application/json".toMediaType())) }.build(),
        ).execute().use { it.body!!.string() }
        val content = "hello from the desktop".toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
        while (desktopRunning) {
            for (pending in JsonParser.parseString(call("remote/host/requests")).asJsonArray) {
                val request = pending.asJsonObject
                val answer = if (request["operation"].asString == "fetch") {
                    """{"ok":true,"fileName":"notes.txt","fileSha256":"$sha","contentBase64":"${Base64.getEncoder().encodeToString(content)}"}"""
                } else if (request["relativePath"].asString.isEmpty() && rootRefusals > 0) {
                    rootRefusals--
                    """{"ok":false,"error":"BROWSE_NO_APPROVED_ROOTS: no folders approved"}"""
                } else if (request["relativePath"].asString.isNotEmpty() && folderBusy) {
                    folderBusy = false
                    """{"ok":false,"error":"Folder busy"}"""
                } else {
                    val entries = if (request["relativePath"].asString.isEmpty()) listOf(documents) else listOf(notes)
                    """{"ok":true,"entries":${Gson().toJson(entries)}}"""
                }
                call("remote/browse/${request["requestId"].asString}/answer", answer)
            }
            Thread.sleep(50)
        }
    }

    @Test
    fun screenListsTheDesktopBrowsesAFolderAndDownloadsSavesAndSharesAFile() {
        val store = relay.phone()
        val desktopToken = relay.signIn("ana@example.org", "desktop", "Workstation").accessToken
        val vm = RemoteFilesViewModel(RemoteBrowseRepository(relay.appApi(store), store, ApplicationProvider.getApplicationContext()), store)
        fun awaitState(condition: (ResultProvider) -> Boolean) = awaitMain {
            check(vm.error.value == null) { vm.error.value!! }
            condition(vm.ui.value)
        }

        // The screen loads the devices itself; a click opens the desktop, a folder, then a file downloads.
        compose.setContent { RemoteFilesScreen(vm, LayoutSpecs.createLayoutSpec(CloseIcon.Compact)) }
        fun click(text: String) {
            awaitState { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
        }
        awaitState { compose.onAllNodesWithText("Workstation").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.onAllNodesWithText("Pixel").fetchSemanticsNodes().isEmpty()) // not this phone
        // Its browse listener has not asked yet: listed as unavailable, but online, so it still opens.
        compose.onNodeWithText("Unavailable").assertExists()
        click("Workstation")
        runDesktop(desktopToken)
        // No folders approved yet: the error offers the setup card, and Retry lists the top folder.
        awaitState { compose.onAllNodesWithText("BROWSE_NO_APPROVED_ROOTS: no folders approved").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Set up remote browsing").assertExists()
        click("Retry")
        click("Documents")
        // The refused listing shows its error with Retry, which reopens the same folder.
        awaitState { compose.onAllNodesWithText("Folder busy").fetchSemanticsNodes().isNotEmpty() }
        click("Retry")
        click("notes.txt")
        awaitState { vm.transfer.value != null }
        val file = vm.transfer.value!!
        assertEquals("notes.txt", file.name)
        assertTrue(file.startsWith(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir))
        assertEquals("hello from the desktop", file.readText())
        // A file row's download also lands it in the shared Downloads folder, published once written.
        val resolver = shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver)
        awaitState { resolver.updateStatements.isNotEmpty() }
        assertEquals("notes.txt", resolver.insertStatements.single().contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals(0, resolver.updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        // Once saved, the screen says where.
        awaitState { compose.onAllNodesWithText("Downloads/notes.txt").fetchSemanticsNodes().isNotEmpty() }

        // Share hands the file out through the app's FileProvider.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        OpenFileIntent(activity, file, 1).invoke()
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.pritabex.app.fileprovider/downloads/notes.txt", uri.toString())

        // A device listed without a name shows as an unknown device.
        vm.stateFlow.value = DeviceList(listOf(RemoteDeviceInfo("old", null, "windows", null, false, false)), null)
        awaitState { compose.onAllNodesWithText("Unknown device").fetchSemanticsNodes().isNotEmpty() }
    }
}
