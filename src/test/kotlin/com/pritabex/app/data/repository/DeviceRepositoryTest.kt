/*
 * Drives the device join flow end to end against a test relay server. The phone publishes its
 * contact key set, two other devices ask to join through account invites, and DeviceRepository
 * lists those requests and approves or denies them. Approval needs the fingerprint of the joining
 * device's public key and yields a key grant. The test then acts as the laptop: it fetches that
 * grant with its new token, checks it with ContactKeyCustody and opens the phone's private keys
 * with the laptop's key alone. Each test gets a fresh relay and in-memory database, and both are
 * released in stop.
 */
package com.pritabex.app.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.Account
import app.auth.DeviceKeyStore
import app.auth.PairingFingerprints
import app.transfer.TransferNotifier
import app.trust.ApprovalCrypto
import app.trust.ContactClipboardKeyStore
import app.trust.ContactKeyCustody
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.model.ConsumeInviteRequest
import com.pritabex.app.data.model.ContactClipboardKeySetPutRequest
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import javax.inject.Provider

@RunWith(RobolectricTestRunner::class)
class DeviceRepositoryTest {
    private val relay = RelayTestAccounts()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Room is queried from the test thread under runBlocking, hence allowMainThreadQueries. The
     * database lives only in memory and is closed after each test.
     */
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun stop() {
        db.close()
        relay.server.stop()
    }

    @Test
    fun listsApprovesWithAKeyGrantTheJoiningDeviceOpensAndDeniesJoinRequests() = runBlocking<Unit> {
        val store = relay.phone()
        val api = relay.appApi(store)
        // The phone holds the account's contact key set, published on the relay.
        val custody = ContactClipboardKeyStore(context, store)
        // The key set is looked up by the relay's canonical origin and the signed-in user id; the
        // !! fails the test if the phone has no committed set.
        val localKeys = custody.loadCommittedKeySet(ApprovalCrypto.canonicalOrigin(relay.server.url), store.userId!!).keySet!!
        val keys = localKeys.publicKeySet
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // Key material goes to the relay as URL-safe base64 without padding.
        api.putContactClipboardOwnKeySet(ContactClipboardKeySetPutRequest(keys.relayDomain, keys.participantId, keys.keySetId,
            b64.encodeToString(keys.receivePublicKey), b64.encodeToString(keys.signingPublicKey), b64.encodeToString(keys.selfSignature), 0, 1))

        // A laptop and a tablet ask to join through account invites; each keeps its key pair.
        suspend fun join(deviceId: String): KeyPair {
            // Each invite is created under the phone's folder.
            val invite = api.createAccountScopeInvite(CreateAccountScopeInviteRequest(store.currentAuthSession().folderId!!, "phone", "Pixel")).body()!!
            // A fresh P-256 key per joining device. Its X.509-encoded public key is sent in
            // standard base64, the same string the laptop's fingerprint is taken from when it is
            // approved.
            val key = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val publicKey = Base64.getEncoder().encodeToString(key.public.encoded)
            // The invite is consumed through a client that adds no Authorization header, as a
            // device without a session would. The secret is the joinUrl's secret query value, up
            // to the next & or the end.
            relay.retrofit { it.proceed(it.request()) }.create(com.pritabex.app.data.api.PritaBexApi::class.java)
                .consumeInvite(ConsumeInviteRequest(invite.inviteId, Regex("secret=([^&]+)").find(invite.joinUrl)!!.groupValues[1],
                    deviceId, deviceId, "android", null, null, null, publicKey))
            return key
        }
        val laptopKey = join("laptop")
        val tabletKey = join("tablet")
        // A request made under this phone's own device id is not offered to it for approval.
        join(store.currentAuthSession().deviceId!!)

        val factory = IssuerBoundApiFactory(store, AuthInterceptor(store))
        val grants = ContactGrantRepository(store, Provider { DeviceKeyStore(context) }, Provider { custody }, factory, context)
        // The last Provider throws if it is called, so the test fails should resolving a request
        // ever reach it.
        val devices = DeviceRepository(api, db.cachedDeviceDao(), db.outboxDao(), TransferNotifier(context, store), store, factory,
            Provider { grants }, Provider { error("not used") })
        devices.refreshDevices(store.currentAuthSession())
        // Sorting fixes the order. Had the phone's own request been listed, the sorted ids would
        // be laptop, phone, tablet, and the assertion below would fail.
        val (laptop, tablet) = devices.pendingJoinRequests.value.sortedBy { it.joiningDeviceId }
        assertEquals(listOf("laptop", "tablet"), listOf(laptop.joiningDeviceId, tablet.joiningDeviceId))
        val owner = store.currentIdentity()!!

        // A code that is not the laptop key's fingerprint approves nothing.
        assertEquals(DeviceJoinOutcome.Failed(null), devices.resolveJoinRequest(laptop, true, owner, "00 00 00 00 00 00 00 00"))
        // The failed attempt leaves the request pending on the relay.
        assertEquals("pending", relay.server.joinRequests.getValue(laptop.joinRequestId).status)

        assertEquals(DeviceJoinOutcome.GrantApproved, devices.resolveJoinRequest(laptop, true, owner, PairingFingerprints.fingerprint(Base64.getEncoder().encodeToString(laptopKey.public.encoded))))
        // Denying needs no code and gives Completed, while approving gave GrantApproved.
        assertEquals(DeviceJoinOutcome.Completed, devices.resolveJoinRequest(tablet, false, owner, null))
        // Both resolved requests have dropped out of the pending list.
        assertTrue(devices.pendingJoinRequests.value.isEmpty())

        assertEquals("approved", relay.server.joinRequests.getValue(laptop.joinRequestId).status)
        assertEquals("denied", relay.server.joinRequests.getValue(tablet.joinRequestId).status)

        // The laptop fetches its grant: it passes the custody check and opens the phone's keys with the laptop's key alone.
        val token = api.pollDeviceJoinRequest(laptop.joinRequestId, relay.server.url).body()!!.device!!.accessToken
        val grant = relay.apiFor(token).getContactClipboardDeviceGrant(laptop.joinRequestId, Account(store.userId!!, "laptop", 0, relay.server.url)).body()!!
        val checked = ContactKeyCustody(grant)
        checked.validateGrant(keys.relayDomain, keys.participantId, laptop.joinRequestId, "laptop", laptopKey.public.encoded, keys, 1)
        // The security code is derived from the grant digest and is needed, together with the
        // laptop's private key, to unlock the keys.
        val code = ApprovalCrypto.securityCode(checked.grantDigest)
        // Equal encoded signing keys show that the laptop recovers exactly the phone's key set.
        assertArrayEquals(localKeys.signingPrivateKey().encoded, checked.unlockLocalKeySet(keys, laptopKey.private, code).signingPrivateKey().encoded)
        // Construction rejects a grant whose epoch or joining device id has been altered.
        assertThrows(IllegalArgumentException::class.java) { ContactKeyCustody(grant.copy(grantEpoch = 2)) }
        assertThrows(IllegalArgumentException::class.java) { ContactKeyCustody(grant.copy(joiningDeviceId = "tablet")) }
        // The tablet's private key cannot open the laptop's grant, even with the right code.
        assertThrows(Exception::class.java) { checked.unlockLocalKeySet(keys, tabletKey.private, code) }
    }
}
