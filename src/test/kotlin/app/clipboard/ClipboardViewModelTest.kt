/*
 * Drives ClipboardViewModel end to end under Robolectric against the server of RelayTestAccounts.
 * Each phone built by viewModel gets its own session store, in-memory Room database and
 * repositories. Each test either calls view-model methods directly or renders RecentClipboardTab
 * or ClipboardScreen through the compose rule and clicks its nodes. Network replies arrive off the
 * main thread, so every step waits with waitFor, which runs the main looper until a uiState
 * condition holds. Contact tests start from anaWithContactBo or anaSentBoAClip, which publish both
 * key sets and link the two accounts first. After each test the tracked databases are closed and
 * the relay server is stopped.
 */
package app.clipboard

import android.app.Application
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.auth.ProtectedClipKeys
import app.join.hosted
import com.pritabex.app.R
import app.transfer.TransferNotifier
import app.transfer.MobileNotificationRoute
import app.trust.ApplyJournalStore
import app.trust.ClipboardPolicy
import app.trust.ContactClipboardLockState
import app.trust.ContactClipboardKeyStore
import app.trust.ContactTrustRepository
import app.ui.savedclips.SavedClipsViewModel
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.repository.ContactGrantRepository
import com.pritabex.app.data.repository.ClipboardCryptoRepository
import com.pritabex.app.data.repository.ClipboardItemType
import com.pritabex.app.data.repository.ClipboardRepository
import com.pritabex.app.data.repository.ContactClipboardKeyRepository
import com.pritabex.app.data.repository.ContactClipboardRepository
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.DeliveryStatus
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.data.repository.SecureShareImportStore
import com.pritabex.app.data.repository.SavedClipStore
import com.pritabex.app.data.repository.ServiceSuccess
import com.pritabex.app.data.repository.ContactClipboardResult
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.model.ClipboardPublishRequest
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.google.firebase.messaging.DispatchWrapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.Base64
import kotlinx.coroutines.runBlocking
import com.pritabex.app.service.ShareReceiverActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ClipboardViewModelTest {
    /**
     * Not annotated as a rule itself; hosted wraps it into the rule declared next, and the tests
     * use it for setContent, node lookups and mainClock.
     */
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    /**
     * One relay per test, and both phones talk to it; the second phone takes its context from
     * relay.secondStorage() instead of phoneContext.
     */
    private val relay = RelayTestAccounts()
    /**
     * Every database viewModel builds is added here so that stop can close it; the saved-clips
     * databases are not added.
     */
    private val databases = mutableListOf<AppDatabase>()
    private val phoneContext: Context = ApplicationProvider.getApplicationContext()
    /**
     * The one system clipboard the tests write to before a send or copy and read back afterwards;
     * it comes from the first phone's context.
     */
    private val systemClipboard = phoneContext.getSystemService(ClipboardManager::class.java)!!

    @After
    fun stop() {
        // Databases are closed before the server stops, and each is closed once, since each is
        // added once.
        databases.forEach { it.close() }
        relay.server.stop()
    }

    /** Ana's phone and Bo's, each with its contact key set published; Ana has accepted Bo's invite. */
    private fun anaWithContactBo(): Pair<ClipboardViewModel, ClipboardViewModel> {
        val ana = viewModel("ana-phone", phoneContext)
        // The contact's phone uses the second context and its own email, so it is a separate
        // account on the same relay.
        val bo = viewModel("bo-phone", relay.secondStorage(), "bo@example.org")
        runBlocking {
            // Both key sets are published before the invite, so each account has a key set on the
            // relay when the link is made.
            ana.contactClipboardSecurity.syncOwnKeySet()
            bo.contactClipboardSecurity.syncOwnKeySet()
            // The invite is created through the contact's own contacts API, and the first phone
            // resolves its join URL, which makes the two accounts contacts.
            ana.contactRepository.resolveInvite(relay.appContactsApi(bo.tokenStore).createContactInvite(emptyMap()).body()!!.joinUrl)
        }
        return ana to bo
    }

    /** Ana and her contact Bo, once Ana has sent Bo the clip "for Bo" from the clipboard tab. */
    private fun anaSentBoAClip(): Pair<ClipboardViewModel, ClipboardViewModel> {
        val (ana, bo) = anaWithContactBo()
        // Opens the contact send flow, then waits for the recipient list to load before selecting,
        // because selectContact picks from that list.
        ana.sendContactClipboard(phoneContext)
        waitFor { ana.uiState.value.contactRecipients.isNotEmpty() }
        ana.selectContact(bo.tokenStore.userId)
        // The clipboard is filled before ClipboardReadAction runs, so the action has the text to
        // send.
        systemClipboard.setPrimaryClip(ClipData.newPlainText("t", "for Bo"))
        ClipboardReadAction(1, phoneContext, ana)()
        // The helper returns only after the contact transfer has finished, so callers start from a
        // sent offer.
        waitFor { !ana.uiState.value.isContactTransferring }
        return ana to bo
    }

    private fun viewModel(deviceId: String, context: Context, email: String = "ana@example.org"): ClipboardViewModel {
        // The relay registers this phone under the email and device id and returns its session
        // store, which every repository below shares.
        val store: EncryptedSessionStore = relay.phone(email, deviceId, context)
        val api = relay.appApi(store)
        val keys = DeviceKeyStore(context)
        val crypto = ClipboardCryptoRepository(api, store, keys)
        val custody = ContactClipboardKeyStore(context, store)
        val apiFactory = IssuerBoundApiFactory(store, AuthInterceptor(store))
        // Main-thread queries are allowed because the tests run the view model's work on the main
        // looper.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
            .also { databases += it }
        // The trust repository gets this phone's own database, so trust records are not shared
        // between phones.
        val security = ContactClipboardKeyRepository(api, store, custody, ContactTrustRepository(db, context))
        // The device repository receives the grant repository and the crypto repository through
        // lambdas, while the other repositories are passed in directly.
        return ClipboardViewModel(
            ClipboardRepository(api, store, crypto),
            DeviceRepository(
                api, db.cachedDeviceDao(), db.outboxDao(), TransferNotifier(context, store), store, apiFactory,
                { ContactGrantRepository(store, { keys }, { custody }, apiFactory, context) }, { crypto },
            ),
            store,
            SecureShareImportStore(context, store),
            ContactsRepository(relay.appContactsApi(store), db.contactsDao(), store, keys),
            security,
            ContactClipboardRepository(api, store, security, ApplyJournalStore(db, context)),
            context,
        )
    }

    /**
     * Builds a saved-clips view model on a fresh in-memory database for the Saved tab of
     * ClipboardScreen.
     */
    private fun savedClips() = SavedClipsViewModel(
        SavedClipStore(
            // Left open, as in SavedClipsViewModelTest: the tab's load may still be running when the test ends.
            Room.inMemoryDatabaseBuilder(phoneContext, AppDatabase::class.java).allowMainThreadQueries().build().savedClipDao(),
            ProtectedClipKeys().also { AndroidKeyStoreStandIn.install() },
        ),
        phoneContext,
    )

    /** Runs the main looper (and its clock) until [done] holds; network replies arrive on other threads. */
    private fun waitFor(done: () -> Boolean) {
        // At most 800 rounds of 50 ms looper time and 10 ms of sleep: the main looper's clock
        // moves up to 40 s and the test waits at least 8 s of real time before it fails.
        repeat(800) {
            // idleFor advances the main looper's clock and runs whatever falls due, so delayed
            // posts and polls run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The condition is checked after each idle, so a state that is already reached returns
            // after one round.
            if (done()) return
            // The real sleep gives the network threads time to deliver replies that the next idle
            // then handles.
            Thread.sleep(10)
        }
        // Reached only when none of the 800 checks held.
        fail("condition not reached")
    }

    @Test
    fun clipSentToTheOtherPhoneIsPendingOnItsScreenAndCopyingReportsItDelivered() {
        val phoneA = viewModel("phone-a", phoneContext)
        val phoneB = viewModel("phone-b", relay.secondStorage())
        // Phone B is the only other device, so after loading it is selected by default, as the
        // assertion shows.
        phoneA.refreshDevices()
        waitFor { phoneA.uiState.value.selectedRecipientDeviceIds.isNotEmpty() }
        assertEquals(setOf("phone-b"), phoneA.uiState.value.selectedRecipientDeviceIds)

        systemClipboard.setPrimaryClip(ClipData.newPlainText("t", "hello from A"))
        phoneA.send(phoneContext)
        // The send reads Pending once the clip is published; B has not acknowledged it yet.
        waitFor { phoneA.uiState.value.sendStatus == DeliveryStatus.Pending }
        assertEquals(mapOf("phone-b" to DeliveryStatus.Pending), phoneA.uiState.value.recipientDeliveryStates)

        // Phone B's screen polls and shows the clip as pending; its card copies it to the system clipboard.
        systemClipboard.setPrimaryClip(ClipData.newPlainText("t", "something else"))
        // Phone B's tab is shown only now, after the clipboard was changed, so a copy from its
        // card is visible as a change.
        compose.setContent { RecentClipboardTab(phoneB, true, rememberLazyListState()) {} }
        waitFor { phoneB.uiState.value.pendingEvent != null }
        compose.onAllNodesWithText("hello from A").onFirst().assertExists() // the pending card, above the history
        compose.onNodeWithText(phoneContext.getString(R.string.clipboard_copy_to_phone)).performClick()
        // The card's copy writes the received text to the system clipboard at once, with no
        // waiting.
        assertEquals("hello from A", systemClipboard.primaryClip!!.getItemAt(0).text)
        // The card goes once phone A has the receipt.
        waitFor { phoneB.uiState.value.pendingEvent == null }

        // Phone A sees Delivered only after B's receipt, and then per-device states and the
        // publishing flag agree with it.
        waitFor { phoneA.uiState.value.sendStatus == DeliveryStatus.Delivered }
        assertEquals(mapOf("phone-b" to DeliveryStatus.Delivered), phoneA.uiState.value.recipientDeliveryStates)
        assertTrue(!phoneA.uiState.value.isPublishing)
    }

    @Test
    fun formattedTextIsSentWithItsFormatting() {
        val phoneA = viewModel("phone-a", phoneContext)
        val phoneB = viewModel("phone-b", relay.secondStorage())
        phoneA.refreshDevices()
        waitFor { phoneA.uiState.value.selectedRecipientDeviceIds == setOf("phone-b") }
        // An HTML clip has plain text and markup; the receiver gets the plain text and isRich
        // marks the formatting.
        systemClipboard.setPrimaryClip(ClipData.newHtmlText("t", "bold text", "<b>bold</b> text"))
        phoneA.send(phoneContext)
        waitFor { phoneA.uiState.value.sendStatus == DeliveryStatus.Pending }
        // The single event the relay lists for phone B's account is the one phone A just sent.
        val sent = runBlocking { phoneB.clipboardRepository.loadRecentEvents(10).events.single() }
        assertTrue(sent.isRich)
        assertEquals("bold text", sent.text)
    }

    @Test
    fun aSelectedDeviceThatIsNotReadyFailsTheWholeSendBeforeAnythingIsPublished() {
        val phoneA = viewModel("phone-a", phoneContext)
        viewModel("phone-b", relay.secondStorage())
        phoneA.refreshDevices()
        waitFor { phoneA.uiState.value.selectedRecipientDeviceIds == setOf("phone-b") }
        // A device id that the relay does not know is added to the selection by hand, next to the
        // ready phone.
        phoneA.uiState.value = phoneA.uiState.value.copy(selectedRecipientDeviceIds = setOf("phone-b", "phone-gone"))
        systemClipboard.setPrimaryClip(ClipData.newPlainText("t", "not for a missing phone"))
        phoneA.send(phoneContext)
        // Both conditions are awaited so that the final state is read, not one that is still
        // publishing.
        waitFor { phoneA.uiState.value.sendStatus == DeliveryStatus.Failed && !phoneA.uiState.value.isPublishing }
        // Both devices are marked Failed, not only the missing one: a single unready device fails
        // the whole send.
        assertEquals(mapOf("phone-b" to DeliveryStatus.Failed, "phone-gone" to DeliveryStatus.Failed), phoneA.uiState.value.recipientDeliveryStates)
        assertTrue(phoneA.uiState.value.sendIssue!!.endsWith("[recipient_unavailable]"))
        // The relay lists no events, so nothing was published before the failure.
        assertTrue(runBlocking { phoneA.clipboardRepository.loadRecentEvents(10).events }.isEmpty())
    }

    @Test
    fun thePickersSendIsHeldWhileItsDevicesLoad() {
        val phoneA = viewModel("phone-a", phoneContext)
        viewModel("phone-b", relay.secondStorage())
        compose.setContent { RecentClipboardTab(phoneA, false, rememberLazyListState()) {} }
        phoneA.refreshDevices()
        // Send is tapped only once canSend holds, because before that the button would not start a
        // send.
        waitFor { ClipboardViewModel.canSend(phoneA.uiState.value) }
        compose.onNodeWithTag("clipboard_send").performClick()
        // canSend is awaited again after the tap, so the picker's button is checked only once the
        // state allows a send.
        waitFor { ClipboardViewModel.canSend(phoneA.uiState.value) }
        compose.onNodeWithTag("clipboard_recipient_send").assertIsEnabled()
        // While the devices load again (as refreshDevices marks it), a tap on Send would be dropped.
        phoneA.uiState.value = phoneA.uiState.value.copy(isPreparingRecipients = true)
        compose.onNodeWithTag("clipboard_recipient_send").assertIsNotEnabled()
    }

    @Test
    fun historyItemOpensItsDetailsCopiesAndIsDeletedOnTheServer() {
        val phoneA = viewModel("phone-a", phoneContext)
        val phoneB = viewModel("phone-b", relay.secondStorage())
        compose.setContent { RecentClipboardTab(phoneA, false, rememberLazyListState()) {} }
        // Send opens the device picker on the remembered choice; its send button sends.
        systemClipboard.setPrimaryClip(ClipData.newPlainText("t", "to forget"))
        phoneA.refreshDevices()
        waitFor { ClipboardViewModel.canSend(phoneA.uiState.value) }
        compose.onNodeWithTag("clipboard_send").performClick()
        waitFor { ClipboardViewModel.canSend(phoneA.uiState.value) }
        compose.onNodeWithTag("clipboard_recipient_send").performClick()
        waitFor { phoneA.uiState.value.sendStatus == DeliveryStatus.Pending }
        // Once delivered the clip is not sent again from the same picker; opening it again starts a new send.
        phoneB.refreshLatest()
        waitFor { phoneB.uiState.value.pendingEvent != null }
        // Copying on phone B sends the acknowledgement that moves phone A to Delivered.
        phoneB.copyPending(phoneContext)
        waitFor { phoneA.uiState.value.sendStatus == DeliveryStatus.Delivered }
        // With the clip delivered, the open picker's send button stays disabled; only cancelling
        // and opening the picker again enables it.
        compose.onNodeWithTag("clipboard_recipient_send").assertIsNotEnabled()
        compose.onNodeWithTag("clipboard_recipient_cancel").performClick()
        compose.onNodeWithTag("clipboard_send").performClick()
        waitFor { ClipboardViewModel.canSend(phoneA.uiState.value) }
        compose.onNodeWithTag("clipboard_recipient_send").assertIsEnabled()
        compose.onNodeWithTag("clipboard_recipient_cancel").performClick()
        // The history is refreshed so that the sent clip is listed before it is tapped.
        phoneA.refreshClipboardHistory()
        waitFor { phoneA.uiState.value.recentItems.isNotEmpty() }

        // The clipboard is overwritten first, so the copy that follows can be seen to have
        // happened.
        systemClipboard.setPrimaryClip(ClipData.newPlainText("t", "something else"))
        // Tapping the clip's text opens its details, where the copy button is.
        compose.onNodeWithText("to forget").performClick()
        compose.onNodeWithText(phoneContext.getString(R.string.clipboard_copy_to_clipboard)).performClick()
        assertEquals("to forget", systemClipboard.primaryClip!!.getItemAt(0).text)

        // Deleting empties the local list and, as the relay check shows, removes the clip from the
        // server too, without setting a status message.
        compose.onNodeWithContentDescription(phoneContext.getString(R.string.clipboard_delete_from_recent)).performClick()
        waitFor { phoneA.uiState.value.recentItems.isEmpty() }
        assertNull(phoneA.uiState.value.statusMessage)
        assertTrue(runBlocking { phoneA.clipboardRepository.loadRecentEvents(10).events }.isEmpty())
    }

    @Test
    fun screenShowsRecentClipsAndSwitchesToSavedClips() {
        // With no route and no clips, the Recent tab shows its empty text; switching tabs removes
        // the history list from the composition.
        compose.setContent { ClipboardScreen(viewModel("phone-a", phoneContext), savedClips(), null) }
        compose.onNodeWithText(phoneContext.getString(R.string.clipboard_no_items)).assertExists()
        compose.onNodeWithText(phoneContext.getString(R.string.clipboard_tab_saved)).performClick()
        compose.onNodeWithText(phoneContext.getString(R.string.saved_empty)).assertExists()
        compose.onNodeWithTag("clipboard_history_list").assertDoesNotExist()
    }

    @Test
    fun sharedTextKeptAsASecureImportIsADraftOnTheClipboardTabThatOpensTheReview() {
        val phone = viewModel("phone-a", phoneContext)
        // Stored as the share sheet stores one shared text (ShareReceiverActivity.importSharedInputs).
        val draft = phone.secureShareImportStore.storeImport({ "kept as a draft".byteInputStream() }, ClipboardItemType.Text, null)

        compose.setContent { ClipboardScreen(phone, savedClips(), null) }
        // The draft appears once the screen's load lists the store, and it is the same import that
        // was stored.
        waitFor { phone.uiState.value.secureShareImports == listOf(draft) }
        // Drafts are listed under the "offers" key of the history list, so the list is scrolled
        // there before the node is looked up.
        compose.onNodeWithTag("clipboard_history_list").performScrollToKey("offers")
        compose.onNodeWithText(phoneContext.getString(R.string.components_shared_text)).assertExists()
        compose.onNodeWithText(phoneContext.getString(R.string.components_draft_open)).performClick()
        // Robolectric records the activity the Open tap started; nextStartedActivity returns that
        // intent.
        val review = shadowOf(phoneContext as Application).nextStartedActivity
        assertEquals(ShareReceiverActivity::class.java.name, review.component?.className)
        assertEquals("com.pritabex.app.action.REVIEW_SECURE_IMPORTS", review.action)
        // The intent carries only this draft's import id, in a string-array extra.
        assertEquals(listOf(draft.importId), review.getStringArrayListExtra("com.pritabex.app.extra.SECURE_SHARE_IMPORT_IDS"))

        compose.onNodeWithText(phoneContext.getString(R.string.components_draft_discard)).performClick()
        // A refresh that listed the store before the discard does not bring the draft back.
        waitFor { phone.uiState.value.secureShareImports.isEmpty() }
        compose.onNodeWithText(phoneContext.getString(R.string.components_shared_text)).assertDoesNotExist()
        // The discard removes the import from the store itself, not only from the screen.
        assertEquals(emptyList<Any>(), phone.secureShareImportStore.listAllMetadata())
    }

    @Test
    fun notificationRouteOpensTheClipItNames() {
        val phoneA = viewModel("phone-a", phoneContext)
        viewModel("phone-b", relay.secondStorage())
        // Only a loaded device that is ready for encrypted clipboard is sent to.
        phoneA.refreshDevices()
        // The send is made only after phone B is selected, because only a loaded, ready device is
        // sent to.
        waitFor { phoneA.uiState.value.selectedRecipientDeviceIds == setOf("phone-b") }
        systemClipboard.setPrimaryClip(ClipData.newPlainText("t", "from the notification"))
        phoneA.send(phoneContext)
        waitFor { phoneA.uiState.value.sendStatus == DeliveryStatus.Pending }
        // The clip's relay id is read back so the route can name it.
        val id = runBlocking { phoneA.clipboardRepository.loadRecentEvents(10).events.single().id }
        // The route names the event by its id as text; the screen loads the history and opens that
        // clip's details.
        compose.setContent { ClipboardScreen(phoneA, savedClips(), MobileNotificationRoute("incoming_clip", id.toString(), "clipboard")) }
        waitFor { phoneA.uiState.value.recentItems.isNotEmpty() }
        compose.onNodeWithText(phoneContext.getString(R.string.clipboard_copy_to_clipboard)).assertExists()
        // The opened clip is the one the route named, compared by id.
        assertEquals(id, phoneA.uiState.value.selectedEvent?.id)
    }

    @Test
    fun anImageOpenedInTheDetailsIsSavedWhereTheUserPicks() {
        val phone = viewModel("phone-a", phoneContext)
        val png = ByteArrayOutputStream().also {
            // A real 2×2 PNG, so that the bytes written to the file can be compared with what was
            // sent.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // A received image event with id 7 carries its size and the PNG as Base64, and no text.
        val event = ClipboardRecentEvent(
            7L, "android", "phone-b", "image/png", null, null, 0, png.size, null, Base64.getEncoder().encodeToString(png),
        )
        // The event is put into the state under the phone's current identity, as a clip that has
        // been opened.
        phone.updateForOwner(phone.tokenStore.currentIdentity()!!, ClipboardStateUpdater(event, true))
        // The Save button's result callback, as ClipboardScreen's document launcher builds it.
        val save = DispatchWrapper(0, phone, androidx.compose.foundation.contextmenu.c_2(phoneContext, 11))
        val picked = File(phoneContext.cacheDir, "saved.png")
        // Saving to a file Uri writes the PNG bytes unchanged.
        save.onActivityResult(Uri.fromFile(picked))
        assertTrue(png.contentEquals(picked.readBytes()))
        // A place that cannot be written (here a folder) is reported on the screen.
        save.onActivityResult(Uri.fromFile(phoneContext.cacheDir))
        // The failed write is reported through errorMessage, with this exact text.
        assertEquals("Could not save this image", phone.uiState.value.errorMessage)
    }

    @Test
    fun imageOnTheClipboardIsSentAsPngAndArrivesWhole() {
        val phoneA = viewModel("phone-a", phoneContext)
        val phoneB = viewModel("phone-b", relay.secondStorage())
        // Phone B has not been seen for a while: the sent notice says it gets the clip later.
        relay.server.devices.getValue("phone-b").lastSeen = 0L
        phoneA.refreshDevices()
        waitFor { phoneA.uiState.value.selectedRecipientDeviceIds == setOf("phone-b") }
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val file = File(phoneContext.cacheDir, "shot.png").apply { writeBytes(png) }
        // The clip is a file Uri of type image/png, not text; the send encodes it as a PNG.
        systemClipboard.setPrimaryClip(ClipData(ClipDescription("shot", arrayOf("image/png")), ClipData.Item(Uri.fromFile(file))))
        // An ack the relay refused (here: sent before the clip existed) stays queued and goes again with phone B's next poll.
        assertTrue(!runBlocking { phoneB.clipboardRepository.acknowledgeApplied(1L, "phone-a", "plain", phoneB.tokenStore.currentIdentity()!!) })
        phoneA.send(phoneContext)
        waitFor { phoneA.uiState.value.sendStatus == DeliveryStatus.Pending }
        // The notice names the single recipient by its device name.
        assertEquals(OfflineDevice(phoneA.uiState.value.recipientDevices.single().deviceName!!), phoneA.uiState.value.sentNotice)

        phoneB.refreshLatest()
        waitFor { phoneB.uiState.value.pendingEvent != null }
        val pending = phoneB.uiState.value.pendingEvent!!
        assertEquals("image/png", pending.contentType)
        // The pending event's payload decodes to exactly the bytes of the file, so the image
        // arrived whole.
        assertTrue(png.contentEquals(Base64.getDecoder().decode(pending.payloadBase64)))
        waitFor { phoneA.uiState.value.sendStatus == DeliveryStatus.Delivered }
    }

    @Test
    fun aPendingImageIsCopiedAsAContentUriOtherAppsCanRead() {
        app.transfer.forgetFileProviderRoots()
        val phone = viewModel("phone-a", phoneContext)
        val png = byteArrayOf(1, 2, 3)
        // The pending image is set directly in the state, with no relay involved; its payload is
        // three bytes of Base64.
        phone.uiState.value = phone.uiState.value.copy(
            pendingEvent = com.pritabex.app.data.model.ClipboardLatestResponse(9L, "android", null, "image/png", null, Base64.getEncoder().encodeToString(png), null),
        )
        phone.copyPending(phoneContext)
        // The copy puts a content Uri on the clipboard, not the raw bytes or a file Uri.
        val uri = systemClipboard.primaryClip!!.getItemAt(0).uri
        assertEquals("content", uri.scheme)
        // Other apps read through the content resolver, and the bytes match the payload.
        assertTrue(png.contentEquals(phoneContext.contentResolver.openInputStream(uri)!!.use { it.readBytes() }))
    }

    @Test
    fun clipSentToAContactIsCopiedFromItsOffersCardAndAnotherDeclined() {
        val (ana, bo) = anaWithContactBo()
        ana.sendContactClipboard(phoneContext)
        waitFor { ana.uiState.value.contactRecipients.isNotEmpty() }
        ana.selectContact(bo.tokenStore.userId)
        // Each send reads the clipboard through the same action as the helper and requires that no
        // error was reported.
        fun sendToBo(text: String) {
            systemClipboard.setPrimaryClip(ClipData.newPlainText("t", text))
            ClipboardReadAction(1, phoneContext, ana)()
            waitFor { !ana.uiState.value.isContactTransferring }
            assertNull(ana.uiState.value.errorMessage)
        }
        sendToBo("for Bo")

        // Bo's offers card copies it (trusting Ana's key set on first use) and the offer leaves the inbox.
        compose.setContent { RecentClipboardTab(bo, false, rememberLazyListState()) {} }
        // The clipboard is changed before the copy, so the assertion shows that the copy wrote
        // "for Bo".
        systemClipboard.setPrimaryClip(ClipData.newPlainText("t", "something else"))
        bo.refreshContactClipboard()
        waitFor { bo.uiState.value.contactClipboardOffers.isNotEmpty() }
        compose.onNodeWithText(phoneContext.getString(R.string.clipboard_no_items)).assertDoesNotExist()
        // Offers are listed under the "offers" key of the history list, so the list is scrolled
        // there first.
        compose.onNodeWithTag("clipboard_history_list").performScrollToKey("offers")
        compose.onNodeWithText(phoneContext.getString(R.string.contact_clipboard_copy)).performClick()
        // The copy runs in the tab's composition (ClipboardSendEffect), so its clock runs with the looper's.
        waitFor { compose.mainClock.advanceTimeBy(50); bo.uiState.value.contactClipboardOffers.none { it.state == "pending" } }
        assertEquals("for Bo", systemClipboard.primaryClip!!.getItemAt(0).text)
        // The copy is marked as the app's own contact write, under the app's name.
        assertTrue(systemClipboard.primaryClipDescription!!.label.startsWith("PritaBex contact "))
        // Listed again after the copy, the offer reads accepted.
        val accepted = phoneContext.getString(R.string.clipboard_contact_offer_from_contact, phoneContext.getString(R.string.clipboard_contact_offer_state_accepted))
        waitFor { compose.onAllNodesWithText(accepted).fetchSemanticsNodes().isNotEmpty() }

        // A second offer is sent so that there is a pending offer to decline.
        sendToBo("not wanted")
        systemClipboard.setPrimaryClip(ClipData.newPlainText("t", "something else"))
        bo.refreshContactClipboard()
        waitFor { bo.uiState.value.contactClipboardOffers.any { it.state == "pending" } }
        compose.onNodeWithTag("clipboard_history_list").performScrollToKey("offers")
        // onNode needs a single match, so isEnabled narrows the decline texts on screen to the one
        // enabled button.
        compose.onNode(hasText(phoneContext.getString(R.string.contact_clipboard_decline)) and isEnabled()).performClick()
        waitFor { bo.uiState.value.contactClipboardOffers.none { it.state == "pending" } }
        // Declining leaves the clipboard as it was.
        assertEquals("something else", systemClipboard.primaryClip!!.getItemAt(0).text)
        // The sender's own offer listing shows the two offers as accepted and declined.
        val sent = runBlocking { (ana.contactClipboardSecurity.loadAllOffers(false, 20) as ServiceSuccess<*>).value as ContactClipboardOfferPageResponse }
        assertEquals(setOf("accepted", "declined"), sent.items!!.map { it.state }.toSet())
    }

    @Test
    fun aContactCopyCutShortBeforeItsResultWasSavedSaysSoAndKeepsTheOffer() {
        val (ana, bo) = anaSentBoAClip()
        bo.refreshContactClipboard()
        waitFor { bo.uiState.value.contactClipboardOffers.isNotEmpty() }
        // A rich offer copied as plain text (mode 1), cut short before the journal saved the copy.
        val offer = bo.uiState.value.contactClipboardOffers.single().copy(format = 2)
        // The lock state describes a copy in mode 1 that was neither saved, confirming nor
        // finished.
        val policy = ClipboardPolicy().apply { lockState.set(ContactClipboardLockState(1, saved = false, confirming = false, finished = false)) }
        // onContactOfferBlocked returns a handler, which is called here with null.
        bo.onContactOfferBlocked(policy, offer, phoneContext, bo.tokenStore.currentIdentity()!!)(null)
        val state = bo.uiState.value
        // The status joins the plain-fallback text and the not-saved text with one space.
        assertEquals(
            phoneContext.getString(R.string.clipboard_plain_fallback_copied) + " " + phoneContext.getString(R.string.contact_clipboard_copy_not_saved),
            state.statusMessage,
        )
        assertEquals("plain", state.contactClipboardApplyMode)
        // The offer is marked as one whose apply result is unknown, and it stays in the list
        // instead of being removed.
        assertTrue(offer.offerId in state.contactApplyUnknownOfferIds)
        assertEquals(listOf(offer.offerId), state.contactClipboardOffers.map { it.offerId })
    }

    @Test
    fun aUserWithNoOtherOwnDeviceSendsToAContactFromTheSendOptions() {
        val (ana, bo) = anaWithContactBo()
        compose.setContent { RecentClipboardTab(ana, false, rememberLazyListState()) {} }
        // The send options menu offers sending to a contact even when the user has no other device
        // of their own.
        compose.onNodeWithTag("clipboard-send-options").performClick()
        compose.onNodeWithText(phoneContext.getString(R.string.clipboard_send_to_contact)).performClick()
        waitFor { ana.uiState.value.contactRecipients.isNotEmpty() }
        // The only contact listed is the invited account.
        assertEquals(bo.tokenStore.userId, ana.uiState.value.contactRecipients.single().id)
    }

    @Test
    fun keySetRepairOfferedOnAMismatchRunsAndReports() {
        val ana = viewModel("ana-phone", phoneContext)
        runBlocking { ana.contactClipboardSecurity.syncOwnKeySet() }
        compose.setContent { RecentClipboardTab(ana, false, rememberLazyListState()) {} }
        // A key set that no longer matches the account's offers the repair.
        ana.applyTransferFailure(ContactClipboardResult.Pending("local_keyset_mismatch", false), ana.tokenStore.currentIdentity()!!)
        compose.onNodeWithText(phoneContext.getString(R.string.contact_clipboard_repair)).performClick()
        // The repair runs as a load, so the report is checked only after isLoading clears.
        waitFor { !ana.uiState.value.isLoading }
        compose.onNodeWithText("New contact identity created", substring = true).assertExists()
    }

    @Test
    fun anUnopenableClipIsReportedSkippedAndThePollMovesPastIt() {
        val phoneA = viewModel("phone-a", phoneContext)
        val phoneB = viewModel("phone-b", relay.secondStorage())
        // A plain clip with neither text nor payload can never be opened.
        runBlocking { relay.appApi(phoneA.tokenStore).clipboardPublish(ClipboardPublishRequest(deviceId = "phone-a", encrypted = false)) }
        phoneB.refreshLatest()
        // lastCursor is set once the poll has moved on, even though the clip was not shown.
        waitFor { phoneB.uiState.value.lastCursor != null }
        // No pending clip is shown; the skip is reported through errorMessage instead.
        assertNull(phoneB.uiState.value.pendingEvent)
        assertEquals("An invalid clipboard item could not be opened and was skipped.", phoneB.uiState.value.errorMessage)
    }

    @Test
    fun anUnreadableHistoryClipIsLockedAndAnUnreachableServerShowsRefreshFailureReconnectingAndSyncPaused() {
        val phoneA = viewModel("phone-a", phoneContext)
        // A clip sealed under a key this phone does not hold stays encrypted: the history is locked.
        runBlocking {
            relay.appApi(phoneA.tokenStore).clipboardPublish(
                ClipboardPublishRequest(deviceId = "phone-a", text = "bm90IHNlYWxlZA==", encrypted = true, keyVersion = 1),
            )
        }
        compose.setContent { RecentClipboardTab(phoneA, false, rememberLazyListState()) {} }
        phoneA.refreshClipboardHistory()
        waitFor { phoneA.uiState.value.recentItems.isNotEmpty() }
        // The locked headline and status plurals are formatted for one clip.
        compose.onNodeWithText(phoneContext.resources.getQuantityString(R.plurals.clipboard_locked_headline, 1, 1)).assertExists()
        compose.onNodeWithText(phoneContext.resources.getQuantityString(R.plurals.clipboard_locked_status, 1, 1)).assertExists()

        // With the server gone a history load fails and says so, keeping the list while reconnecting; each poll fails, and
        // the third in a row pauses polling and the tab says so.
        relay.server.stop()
        // With the server stopped, the history load fails, and the list keeps its one clip while
        // reconnecting shows.
        phoneA.refreshClipboardHistory()
        waitFor { phoneA.uiState.value.errorMessage != null }
        compose.onNodeWithText("Could not refresh clipboard").assertExists()
        compose.onNodeWithText(phoneContext.getString(R.string.clipboard_restoring)).assertExists()
        assertEquals(1, phoneA.uiState.value.recentItems.size)
        // Each poll fails and raises consecutiveFailures by one, to 1, 2 and then 3; the third
        // failure pauses sync.
        repeat(3) { n ->
            phoneA.refreshLatest()
            waitFor { phoneA.transferStatus.consecutiveFailures == n + 1 }
        }
        compose.onNodeWithText(phoneContext.getString(R.string.clipboard_sync_paused)).assertExists()
    }

    @Test
    fun aGoodPollLoadsTheScreenSnapshotWithTheContactsOffer() {
        val (ana, bo) = anaSentBoAClip()

        // Bo's poll succeeds, so the snapshot (SessionSuspendLambda) loads his devices, contacts and Ana's offer.
        bo.refreshLatest()
        // The wait covers both the offer list and isLoading, so the snapshot has finished loading
        // before it is read.
        waitFor { bo.uiState.value.contactClipboardOffers.isNotEmpty() && !bo.uiState.value.isLoading }
        val state = bo.uiState.value
        assertEquals(listOf("pending"), state.contactClipboardOffers.map { it.state })
        // The snapshot lists the phone's own device among the known devices.
        assertTrue(state.knownDevices.any { it.deviceId == "bo-phone" })
        assertEquals(listOf(ana.tokenStore.userId), state.contactRecipients.map { it.id })
        // The poll loads the snapshot without leaving a send waiting.
        assertNull(bo.pendingSend)
    }
}
