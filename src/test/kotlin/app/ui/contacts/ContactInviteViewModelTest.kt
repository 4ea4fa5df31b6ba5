/*
 * Tests the contacts view model and ContactsScreen against the test relay. Two accounts on
 * separate storage exchange a contact invite, search the list, set a nickname, remove with undo
 * and block. Other tests revoke an invite, accept a shared folder, recover from an offline first
 * load, and check how overlapping refreshes and failed refreshes behave. Some tests swap the relay
 * client for one whose interceptor injects failures, delays or a nested refresh. settle() idles
 * the main looper and polls, because viewModelScope work resumes there.
 */
package app.ui.contacts

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import app.join.hosted
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.contacts.InviteErrorReason
import app.contacts.InviteFailure
import com.pritabex.app.R
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.ContactsApi
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.model.ConsumeInviteRequest
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.RelayTestAccounts
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactInviteViewModelTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    private val relay = RelayTestAccounts()

    @After
    fun stop() {
        relay.server.stop()
    }

    // The databases stay open: a refresh the view model starts after the last step may still be running.
    private fun viewModel(store: EncryptedSessionStore, context: Context, api: ContactsApi = relay.appContactsApi(store)): ContactInviteViewModel {
        // Each view model gets its own in-memory database on the context it was given, so the
        // second account's data stays apart from the first's.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        return ContactInviteViewModel(ContactsRepository(api, db.contactsDao(), store, DeviceKeyStore(context)))
    }

    /** Runs the main looper until [done] holds (viewModelScope work resumes there). */
    private fun settle(done: () -> Boolean) {
        // Up to 250 rounds of 20 ms, about five seconds plus idle time; each round idles the main
        // looper before checking, so pending continuations run first.
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        // Reached only when the condition never held.
        throw AssertionError("condition not reached")
    }

    /**
     * The result is null until uiState is Content, which keeps "not loaded yet" apart from an
     * empty contact list.
     */
    private fun ContactInviteViewModel.contactIds() =
        (uiState.value as? Content)?.snapshot?.contacts?.map { it.contactUserId }

    @Test
    fun inviteAcceptedByCodeListsOnBothSidesIsSearchableAndNicknameRemoveBlockReachTheServer() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val anaStore = relay.phone()
        val ana = viewModel(anaStore, app)
        val second = relay.secondStorage()
        val boStore = relay.phone("bo@example.org", "bo-phone", second)
        val bo = viewModel(boStore, second)
        // Both screens must finish a first load with empty lists before the invite is made.
        settle { ana.contactIds() == emptyList<String>() && bo.contactIds() == emptyList<String>() }

        ana.createContactInvite()
        settle { ana.resultState.value != null }
        val invite = ana.resultState.value!!
        assertTrue(invite.joinUrl.isNotBlank())
        // The second account accepts by the short code, not the join URL.
        bo.acceptContactInvite(invite.shortCode!!)
        // The accepting side lists the inviter straight away, while the inviter sees the new
        // contact only after the refresh below.
        settle { bo.contactIds() == listOf(anaStore.userId) }
        ana.refresh()
        settle { ana.contactIds() == listOf(boStore.userId) }

        // The screen's search keeps rows matching the trimmed text, ignoring case.
        compose.setContent { ContactsScreen(ana) }
        // Counts the rows tagged with the second account's user id.
        fun rows() = compose.onAllNodesWithTag("contact-${boStore.userId}").fetchSemanticsNodes().size
        settle { rows() == 1 }
        // The search field is the first-commit SearchFieldItem (tagged, with its search icon).
        compose.onNodeWithTag("contacts-search").performTextReplacement("nobody")
        settle { rows() == 0 }
        // The search text is padded and upper case, yet it still matches one row.
        compose.onNode(hasSetTextAction()).performTextReplacement(" BO@EXAMPLE ")
        settle { rows() == 1 }

        val contact = (ana.uiState.value as Content).snapshot.contacts.single()
        ana.saveNickname(contact, "Bo")
        // The wait includes the nickname, since the list can reload before the save lands.
        settle { ana.contactIds() != null && (ana.uiState.value as Content).snapshot.contacts.singleOrNull()?.nickname == "Bo" }
        // The relay keeps the nickname in the first account's contacts map, keyed by the contact's
        // user id.
        assertEquals("Bo", relay.server.users.getValue(anaStore.userId!!).contacts[boStore.userId])

        // Removal hides the row at once; undo brings it back; only the commit reaches the server.
        ana.removeContact(contact)
        // There is no settle here: the row is hidden synchronously, before any server call.
        assertEquals(emptyList<String>(), ana.contactIds())
        settle { compose.onAllNodesWithText(app.getString(R.string.contacts_removed_undo)).fetchSemanticsNodes().isNotEmpty() }
        // The undo key is the contact's id paired with the Remove action.
        ana.undoContactAction(ContactUndoKey(contact.id, ContactAction.Remove))
        assertEquals(listOf(boStore.userId), ana.contactIds())
        ana.blockContact(contact)
        // Flushing commits the pending block at once, without waiting.
        ana.flushPendingContactActions()
        settle { boStore.userId in relay.server.users.getValue(anaStore.userId!!).blocked }
        // Blocking also removes the contact from the server's contact map.
        assertTrue(boStore.userId !in relay.server.users.getValue(anaStore.userId!!).contacts)
    }

    @Test
    fun inviteRevokedFromItsDialogCanNoLongerBeAccepted() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val ana = viewModel(relay.phone(), app)
        val second = relay.secondStorage()
        val bo = viewModel(relay.phone("bo@example.org", "bo-phone", second), second)
        compose.setContent { ContactsScreen(ana) }
        ana.createContactInvite()
        settle { ana.resultState.value != null }
        val code = ana.resultState.value!!.shortCode!!

        // The created invite's dialog offers Revoke (InviteActions); the relay then refuses the code.
        settle { compose.onAllNodesWithText(app.getString(R.string.contacts_invite_revoke)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(app.getString(R.string.contacts_invite_revoke)).performClick()
        // Revoking clears resultState, and the created-invite dialog closes with it.
        settle { ana.resultState.value == null }
        compose.onNodeWithTag("contact-invite-created").assertDoesNotExist()
        bo.acceptContactInvite(code)
        settle { bo.errorState.value != null }
        // The second account's acceptance fails with the relay's revoked reason.
        assertEquals(InviteFailure.RemoteError(InviteErrorReason.REVOKED), bo.errorState.value)
    }

    @Test
    fun aPendingSharedFolderIsAcceptedFromTheScreen() {
        val anaStore = relay.phone()
        val second = relay.secondStorage()
        val boStore = relay.phone("bo@example.org", "bo-phone", second)
        // Bo's signed-in phone takes Ana's account invite: his membership of her folder waits.
        val folderId = anaStore.currentAuthSession().folderId!!
        runBlocking {
            // The invite is created with the first account's auth for its own folder.
            val invite = relay.appApi(anaStore).createAccountScopeInvite(CreateAccountScopeInviteRequest(folderId, "phone", "Pixel")).body()!!
            // The consume call passes the second account's access token, so the join becomes a
            // membership of the already signed-in second account.
            relay.appApi(boStore).consumeInvite(ConsumeInviteRequest(invite.inviteId, Regex("secret=([^&]+)").find(invite.joinUrl)!!.groupValues[1],
                "bo-phone", "Pixel", "android", null, boStore.currentAuthSession().accessToken, null, null))
        }
        val bo = viewModel(boStore, second)
        compose.setContent { ContactsScreen(bo) }
        settle { compose.onAllNodesWithTag("folder-accept-$folderId").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("folder-accept-$folderId").performClick()
        // Polls the second account's folders through a blocking call inside settle until the
        // accepted folder is listed.
        settle { runBlocking { relay.appApi(boStore).getFolders().body()!!.any { it.folderId == folderId } } }
        // Once accepted, the row no longer offers the buttons.
        settle { compose.onAllNodesWithTag("folder-accept-$folderId").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aFirstRefreshFailingWithoutCacheOffersRetryAndTheDialogAcceptsOnlyANonBlankCode() {
        val store = relay.phone()
        val auth = AuthInterceptor(store)
        // The interceptor reads this flag on every call; while it is true, each call fails with an
        // IOException before any request is made.
        var offline = true
        val api = relay.retrofit { if (offline) throw IOException("offline") else auth.intercept(it) }.create(ContactsApi::class.java)
        val vm = viewModel(store, ApplicationProvider.getApplicationContext(), api)
        compose.setContent { ContactsScreen(vm) }
        settle { compose.onAllNodesWithTag("contacts-retry").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(ApplicationProvider.getApplicationContext<Context>().getString(R.string.contacts_err_unavailable)).assertExists()
        offline = false
        compose.onNodeWithTag("contacts-retry").performClick()
        // After Retry, the first snapshot is an empty list.
        settle { vm.contactIds() == emptyList<String>() }
        // The fresh snapshot drops the failure line.
        assertEquals(null, vm.errorState.value)

        compose.onNodeWithTag("contacts-accept-invite").performClick()
        // Accept is disabled when the field is empty and still disabled when it holds only spaces.
        compose.onNodeWithTag("contact-invite-accept").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithTag("contact-invite-accept").assertIsNotEnabled()
        // Bo's code, accepted from the dialog (InviteAcceptButtonContent), lists him and closes the dialog.
        val second = relay.secondStorage()
        // The second account's view model only creates the code; the screen under test belongs to
        // the first account.
        val bo = viewModel(relay.phone("bo@example.org", "bo-phone", second), second)
        bo.createContactInvite()
        settle { bo.resultState.value != null }
        compose.onNode(hasSetTextAction()).performTextReplacement(bo.resultState.value!!.shortCode!!)
        compose.onNodeWithTag("contact-invite-accept").assertIsEnabled().performClick()
        // Accepting from the dialog lists exactly one contact.
        settle { vm.contactIds()?.size == 1 }
        // The dialog's accept button is gone, so the dialog has closed.
        compose.onNodeWithTag("contact-invite-accept").assertDoesNotExist()
    }

    @Test
    fun aContactAcceptedWhileAnotherRefreshOverlapsTheTabsOwnShows() {
        val store = relay.phone()
        val auth = AuthInterceptor(store)
        // Once set, it runs inside the tab's next contacts fetch: another refresh (as SyncWorker's) starts meanwhile.
        var overlap: (() -> Unit)? = null
        val api = relay.retrofit { chain ->
            if (chain.request().url.encodedPath.endsWith("me/contacts")) overlap?.also { overlap = null }?.invoke()
            auth.intercept(chain)
        }.create(ContactsApi::class.java)
        val vm = viewModel(store, ApplicationProvider.getApplicationContext(), api)
        // The initial load has already fetched, so overlap is still null when it runs.
        settle { vm.contactIds() == emptyList<String>() }
        val boStore = relay.phone("bo@example.org", "bo-phone", relay.secondStorage())
        val code = runBlocking { relay.appContactsApi(boStore).createContactInvite(emptyMap()).body()!!.shortCode!! }

        // A blocking refresh on the repository, running inside the interceptor while the accept's
        // fetch is under way.
        overlap = { runBlocking { vm.contactRepository.refreshContacts() } }
        vm.acceptContactInvite(code)
        // The tab must still end up showing the accepted contact.
        settle { vm.contactIds() == listOf(boStore.userId) }
    }

    @Test
    fun twoOverlappingRefreshesOfTheTabEndWithOneFetchEach() {
        val store = relay.phone()
        val auth = AuthInterceptor(store)
        // Each contacts fetch takes 400 ms, so a refresh started 150 ms after another overlaps it.
        val fetches = AtomicInteger()
        val api = relay.retrofit { chain ->
            if (chain.request().url.encodedPath.endsWith("me/contacts")) fetches.incrementAndGet().also { Thread.sleep(400) }
            auth.intercept(chain)
        }.create(ContactsApi::class.java)
        val vm = viewModel(store, ApplicationProvider.getApplicationContext(), api)
        settle { vm.contactIds() == emptyList<String>() }

        vm.refresh()
        // The view model's initial load made fetch 1, so the first refresh's fetch is number 2.
        settle { fetches.get() == 2 }
        // The second refresh starts 150 ms into the first one's 400 ms fetch.
        Thread.sleep(150)
        vm.refresh()
        settle { (vm.uiState.value as Content).refreshing == false }
        // Three fetches in all: one for the initial load and one for each refresh, with no extra
        // fetch from the overlap.
        assertEquals(3, fetches.get())
    }

    @Test
    fun aFailedRefreshKeepsTheShownSnapshotMarkedStaleAndARefusedSessionSignsTheScreenOut() {
        val store = relay.phone()
        val auth = AuthInterceptor(store)
        // null lets calls through, 0 fails them as offline, any other value answers with that status.
        var failWith: Int? = null
        val api = relay.retrofit { chain ->
            when (val code = failWith) {
                null -> auth.intercept(chain)
                0 -> throw IOException("offline")
                else -> Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code).message("refused")
                    .body("".toResponseBody(null)).build()
            }
        }.create(ContactsApi::class.java)
        val vm = viewModel(store, ApplicationProvider.getApplicationContext(), api)
        settle { vm.contactIds() == emptyList<String>() }
        // Keeps the snapshot shown before any failure, to compare after the offline refresh.
        val shown = (vm.uiState.value as Content).snapshot

        failWith = 0
        vm.refresh()
        settle { (vm.uiState.value as? Content)?.stale == true }
        // The stale state still holds the same snapshot as before.
        assertEquals(shown, (vm.uiState.value as Content).snapshot)

        failWith = 401
        vm.refresh()
        // A 401 answer moves uiState to JournalResult instead of leaving the list marked stale.
        settle { vm.uiState.value == JournalResult }
    }
}
