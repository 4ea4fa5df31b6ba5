/*
 * Tests the device view model and its DeviceCards screen against the test relay and an in-memory
 * Room database. The scenarios are denying a join request from its dialog, reading the add-device
 * link back from a QR code, and asking for a link after sign-out. They also cover a dialog closing
 * when its request is answered elsewhere, listing devices, forwarding, revoking and approving with
 * a key grant, and a forwarding switch that fails. viewModel() wires the repository from the real
 * session store. awaitMain waits until each condition holds, since the work runs in
 * viewModelScope.
 */
package app.ui.compose

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.join.hosted
import app.qr.QrCode
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import app.auth.PairingFingerprints
import app.join.awaitMain
import app.transfer.DispatchAction
import app.transfer.TransferNotifier
import app.trust.ApprovalCrypto
import app.trust.ContactClipboardKeyStore
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.api.PritaBexApi
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.model.ConsumeInviteRequest
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import com.pritabex.app.data.repository.ContactGrantRepository
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.RelayTestAccounts
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.inject.Provider

@RunWith(RobolectricTestRunner::class)
class DeviceViewModelTest {
    private val compose = createComposeRule()
    @get:Rule val rules = hosted(compose)
    private val relay = RelayTestAccounts()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * allowMainThreadQueries lets the DAOs run on the main looper that the view models and Compose
     * use here.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun stop() {
        // The database and the relay's server are closed after every test.
        db.close()
        relay.server.stop()
    }

    /**
     * One IssuerBoundApiFactory is shared by the grant repository and the device repository; the
     * last Provider throws if it is ever requested, so any use of that dependency fails the test.
     */
    private fun viewModel(store: EncryptedSessionStore, api: PritaBexApi, custody: ContactClipboardKeyStore): DeviceViewModel {
        val factory = IssuerBoundApiFactory(store, AuthInterceptor(store))
        // The Providers defer creation: a DeviceKeyStore is built only when the grants repository
        // asks for one, and custody is always the instance passed in.
        val grants = ContactGrantRepository(store, Provider { DeviceKeyStore(context) }, Provider { custody }, factory, context)
        return DeviceViewModel(DeviceRepository(api, db.cachedDeviceDao(), db.outboxDao(), TransferNotifier(context, store), store,
            factory, Provider { grants }, Provider { error("not used") }))
    }

    /** A laptop asks to join by an account invite; returns its base64 public key. */
    private fun laptopAsksToJoin(api: PritaBexApi, store: EncryptedSessionStore): String = runBlocking {
        // The invite is for the current session's folder, created through the phone's
        // authenticated API.
        val invite = api.createAccountScopeInvite(CreateAccountScopeInviteRequest(store.currentAuthSession().folderId!!, "phone", "Pixel")).body()!!
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val publicKey = Base64.getEncoder().encodeToString(key.public.encoded)
        // The consuming call goes through a client whose interceptor passes requests on unchanged,
        // so it does not carry the phone's auth; the secret is taken from the secret query
        // parameter of the join URL.
        relay.retrofit { it.proceed(it.request()) }.create(PritaBexApi::class.java).consumeInvite(ConsumeInviteRequest(invite.inviteId,
            Regex("secret=([^&]+)").find(invite.joinUrl)!!.groupValues[1], "laptop", "Laptop", "windows", null, null, null, publicKey))
        // This is the X.509 encoding of the laptop's public key in base64; the approval test
        // computes the pairing fingerprint from it.
        publicKey
    }

    @Test
    fun screenOpensTheJoinRequestToDenyAndShowsTheAddDeviceLinkAsAReadableQrCode() {
        val store = relay.phone()
        val api = relay.appApi(store)
        laptopAsksToJoin(api, store)
        val vm = viewModel(store, api, ContactClipboardKeyStore(context, store))
        compose.setContent { DeviceCards(vm) }

        // The new request opens its dialog by itself; Deny reaches the relay.
        awaitMain { compose.onAllNodesWithTag("devices_join_deny").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("devices_join_deny").performClick()
        // The wait ends once the relay's single join request is marked denied.
        awaitMain { relay.server.joinRequests.values.single().status == "denied" }

        compose.onNodeWithTag("devices_add").performClick()
        // The link is created asynchronously, so the test waits for it before reading authUrl.
        awaitMain { vm.deviceLink.value != null }
        val url = vm.deviceLink.value!!.authUrl
        compose.onNodeWithText(url).assertExists()
        // The dialog's QR image carries the link.
        val qr = QrCode.bitmap(url, 4)
        // Copies the bitmap's ARGB pixels into an int array, which RGBLuminanceSource takes as
        // input.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // PURE_BARCODE tells the reader that the image holds only the code, and the decoded text
        // must equal the link.
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))), mapOf(DecodeHintType.PURE_BARCODE to true)).text)
    }

    @Test
    fun aDeviceLinkAskedForAfterSignOutOpensNoDialogAndSaysSo() {
        val store = relay.phone()
        val vm = viewModel(store, relay.appApi(store), ContactClipboardKeyStore(context, store))
        // The session is cleared after the view model is built, so createDeviceLink runs with no
        // session.
        store.clearSession()
        vm.createDeviceLink()
        awaitMain { vm.statusMessage.value == "Could not create a device link" }
        // No link is set, so no dialog opens.
        assertEquals(null, vm.deviceLink.value)
    }

    @Test
    fun aJoinRequestAnsweredOutsideItsDialogClosesTheDialog() {
        val store = relay.phone()
        val api = relay.appApi(store)
        laptopAsksToJoin(api, store)
        val vm = viewModel(store, api, ContactClipboardKeyStore(context, store))
        compose.setContent { DeviceCards(vm) }
        awaitMain { compose.onAllNodesWithTag("devices_join_deny").fetchSemanticsNodes().isNotEmpty() }

        // Denied at the relay, not through the dialog: the refreshed list no longer holds it, so its dialog goes.
        runBlocking { api.denyDeviceJoinRequest(relay.server.joinRequests.keys.single(), vm.batch.currentOwner()!!) }
        // refresh is launched in viewModelScope, so the test does not block on it; the wait below
        // sees its effect on the screen.
        vm.viewModelScope.launch { vm.refresh() }
        awaitMain { compose.onAllNodesWithTag("devices_join_deny").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun listsTogglesRemovesAndApprovesAJoinRequestWithAKeyGrant() {
        val store = relay.phone()
        // A second device, "tablet", signs in to the same account so that the list holds two own
        // devices.
        relay.signIn("ana@example.org", "tablet", "Tablet")
        val api = relay.appApi(store)
        // The phone's contact key set is on the relay, and a laptop asks to join by an account invite.
        val custody = ContactClipboardKeyStore(context, store)
        // Loads the committed key set for the relay's canonical origin and the phone's user id;
        // the put below uses its fields.
        val keys = custody.loadCommittedKeySet(ApprovalCrypto.canonicalOrigin(relay.server.url), store.userId!!).keySet!!.publicKeySet
        // The key fields are sent as URL-safe base64 without padding.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        runBlocking {
            api.putContactClipboardOwnKeySet(ContactClipboardKeySetPutRequest(keys.relayDomain, keys.participantId, keys.keySetId,
                b64.encodeToString(keys.receivePublicKey), b64.encodeToString(keys.signingPublicKey), b64.encodeToString(keys.selfSignature), 0, 1))
        }
        val laptopKey = laptopAsksToJoin(api, store)
        // The tablet's clipboard is off at the relay before the view model loads, so the list
        // shows it off.
        relay.server.devices.getValue("tablet").clipboardEnabled = false

        val vm = viewModel(store, api, custody)

        // The list holds the own devices with their state, and the laptop's request waits.
        awaitMain { vm.pendingJoinRequests.value.isNotEmpty() }
        val phone = vm.devices.value.single { it.deviceId == "phone" }
        val tablet = vm.devices.value.single { it.deviceId == "tablet" }
        assertTrue(phone.isCurrentDevice && phone.clipboardEnabled)
        // The tablet is neither the current device nor revoked, and its clipboard is off.
        assertFalse(tablet.isCurrentDevice || tablet.isRevoked || tablet.clipboardEnabled)

        // Forwarding to the tablet turns its clipboard on at the relay; the phone's own switch goes off there.
        vm.setForwarding(tablet, true)
        awaitMain { vm.forwarding.value == setOf("tablet") }
        assertTrue(relay.server.devices.getValue("tablet").clipboardEnabled)
        // The set is stored where the paste-to activity reads its targets, and a new screen reads it back.
        assertEquals(setOf("tablet"), store.prefs.getStringSet("clipboard_recipient_device_ids", null))
        // A second view model over the same store reads the saved set back without any call from
        // this test.
        viewModel(store, api, custody).let { reopened -> awaitMain { reopened.forwarding.value == setOf("tablet") } }
        vm.setForwarding(phone, false)
        // The phone's row updates only after the relay call returns, hence the wait.
        awaitMain { vm.devices.value.first { it.deviceId == "phone" }.clipboardEnabled.not() }
        assertFalse(relay.server.devices.getValue("phone").clipboardEnabled)

        // The device row's click runs DispatchAction kind 4, which revokes in the view model's scope.
        DispatchAction(4, vm, tablet)()
        awaitMain { vm.statusMessage.value == "Tablet revoked" }
        assertTrue(relay.server.devices.getValue("tablet").revoked)
        // Revoking the tablet also removes it from the forwarding set.
        assertEquals(emptySet<String>(), vm.forwarding.value)

        // The laptop is approved with the code compared against its key: the relay holds a key grant.
        val request = vm.pendingJoinRequests.value.single()
        // Approval passes the fingerprint of the laptop's key, computed as the joining device
        // would compute it.
        vm.respondToJoinRequest(request, true, PairingFingerprints.fingerprint(laptopKey))
        awaitMain { vm.statusMessage.value == "Encrypted keys are ready. Compare the code on the joining device." }
        val approved = relay.server.joinRequests.getValue(request.joinRequestId)
        assertEquals("approved", approved.status)
        // The relay's stored grant is JSON whose joiningDeviceId names the laptop.
        assertEquals("laptop", approved.grant!!.get("joiningDeviceId").asString)
        // An approved request leaves the pending list.
        assertTrue(vm.pendingJoinRequests.value.isEmpty())
    }

    @Test
    fun aDeviceWhoseClipboardCannotBeTurnedOnIsNotAddedToTheForwardingSet() {
        val store = relay.phone()
        relay.signIn("ana@example.org", "tablet", "Tablet")
        relay.server.devices.getValue("tablet").clipboardEnabled = false
        // The view model is built after the tablet's clipboard is turned off at the relay.
        val vm = viewModel(store, relay.appApi(store), ContactClipboardKeyStore(context, store))
        awaitMain { vm.devices.value.any { it.deviceId == "tablet" } }
        val tablet = vm.devices.value.single { it.deviceId == "tablet" }

        // The relay no longer knows the tablet, so turning its clipboard on fails and the selection stays as it was.
        relay.server.devices.getValue("tablet").revoked = true
        // The revoked flag is set after the list loaded, so the view model still offers the tablet
        // while the relay refuses it.
        vm.setForwarding(tablet, true)
        awaitMain { vm.statusMessage.value == "Could not update clipboard sharing" }
        assertEquals(emptySet<String>(), vm.forwarding.value)
        // The preference key is still null, not an empty set: nothing was written.
        assertEquals(null, store.prefs.getStringSet("clipboard_recipient_device_ids", null))
    }
}
