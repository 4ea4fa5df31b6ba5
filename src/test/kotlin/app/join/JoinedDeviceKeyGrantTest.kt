/*
 * Runs a full device join between two simulated devices that share one relay. One is a phone
 * account with its own storage and database; the other is this app, with its own session store,
 * key store and database. joinApprovedByThePhone publishes the phone's key set, joins this app by
 * invite code, and has the phone approve the request with a key grant. The tests then do one of
 * three things. They run the immediate sync to take the grant and open a clip sent by a third
 * account, or alter the grant on the relay and check that sync retries and keeps nothing, or
 * confirm the grant's security code through the files approval path.
 */
package app.join

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.auth.PairingFingerprints
import app.clipboard.codec.ClipboardCodec
import app.transfer.TransferNotifier
import app.trust.ApplyJournalStore
import app.trust.ApprovalCrypto
import app.trust.ClipboardPolicy
import app.trust.ContactClipboardKeyStore
import app.trust.ContactTrustRepository
import app.trust.CustodyState
import com.pritabex.app.PritaBexApp
import com.pritabex.app.data.api.AuthInterceptor
import com.pritabex.app.data.api.IssuerBoundApiFactory
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.model.CreateAccountScopeInviteRequest
import com.pritabex.app.data.repository.ContactClipboardKeyRepository
import com.pritabex.app.data.repository.ContactClipboardRepository
import com.pritabex.app.data.repository.ContactClipboardResult
import com.pritabex.app.data.repository.ContactGrantRepository
import com.pritabex.app.data.repository.ContactsRepository
import com.pritabex.app.data.repository.DeviceJoinOutcome
import com.pritabex.app.data.repository.DeviceRepository
import com.pritabex.app.data.repository.RelayTestAccounts
import com.pritabex.app.data.repository.ServiceSuccess
import com.pritabex.app.data.repository.runContactClipboardContinuation
import com.pritabex.app.service.runImmediateSync
import java.time.Duration
import javax.inject.Provider
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import app.ui.files.FilesViewModel
import app.ui.files.OutboxSubmitLambda
import com.pritabex.app.R
import com.pritabex.app.data.repository.ApprovalResult
import com.pritabex.app.data.repository.BatchRepository
import com.pritabex.app.data.repository.BatchRepository2
import com.pritabex.app.data.repository.ClipboardCryptoRepository
import com.pritabex.app.data.repository.E2eKeyStore
import com.pritabex.app.data.repository.FileApprovalRepository
import com.pritabex.app.data.repository.SecureShareImportStore
import com.pritabex.app.data.repository.ShareLinkRepository
import com.pritabex.app.data.repository.TransferSuspendLambda
import com.pritabex.app.data.repository.contactKeys
import com.pritabex.app.data.repository.prepareFileKeyConfirmation
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue

/**
 * A device joins Ana's account by invite code; her phone, which holds the account's contact keys,
 * approves it with a key grant; the joined device (this app) takes the grant in its sync.
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class JoinedDeviceKeyGrantTest {
    private val relay = RelayTestAccounts()
    private val app = ApplicationProvider.getApplicationContext<PritaBexApp>()
    /**
     * The phone gets storage separate from the app context, so its key stores and preferences do
     * not mix with this device's.
     */
    private val phoneStorage = relay.secondStorage()
    /**
     * Both Room databases live only in memory and allow main-thread queries, since the tests call
     * them from runBlocking on the test thread.
     */
    private val phoneDb = Room.inMemoryDatabaseBuilder(phoneStorage, AppDatabase::class.java).allowMainThreadQueries().build()
    private val db = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
    private val phone = relay.phone(context = phoneStorage)
    private val store = EncryptedSessionStore(app)
    private val keys = DeviceKeyStore(app)

    @After
    fun stop() {
        phoneDb.close()
        db.close()
        relay.server.stop()
    }

    /**
     * Wires a ContactClipboardRepository for one account from its session store, storage and
     * database. The same helper therefore serves the phone, this app and the third account.
     */
    private fun contactClipboard(store: EncryptedSessionStore, storage: Context, database: AppDatabase) = ContactClipboardRepository(
        relay.appApi(store), store,
        ContactClipboardKeyRepository(relay.appApi(store), store, ContactClipboardKeyStore(storage, store), ContactTrustRepository(database, storage)),
        ApplyJournalStore(database, storage),
    )

    /** The join as the join screen runs it, approved on the phone; returns the join request's id. */
    private fun joinApprovedByThePhone(): String {
        // The phone syncs its own key set before the join, so it has keys to put into the grant
        // later.
        runBlocking { contactClipboard(phone, phoneStorage, phoneDb).security.syncOwnKeySet() }
        val vm = JoinViewModel(app, store, keys, IssuerBoundApiFactory(store, AuthInterceptor(store)))
        // server_url is stored before join so that the bare invite code resolves on this relay.
        store.prefs.edit().putString("server_url", relay.server.url).apply()
        val invite = runBlocking {
            relay.appApi(phone).createAccountScopeInvite(CreateAccountScopeInviteRequest(phone.currentAuthSession().folderId!!, "phone", "Pixel")).body()!!
        }
        vm.updateInviteLink(relay.server.inviteCode(invite.inviteId)!!)
        vm.join()
        awaitMain { vm.uiState.value.waitingForDeviceApproval && vm.uiState.value.pairingFingerprint != null }

        // The phone's repositories use its own session store, factory and storage. The last
        // DeviceRepository provider throws if it is ever called.
        val factory = IssuerBoundApiFactory(phone, AuthInterceptor(phone))
        val grants = ContactGrantRepository(phone, Provider { DeviceKeyStore(phoneStorage) }, Provider { ContactClipboardKeyStore(phoneStorage, phone) }, factory, phoneStorage)
        val devices = DeviceRepository(relay.appApi(phone), phoneDb.cachedDeviceDao(), phoneDb.outboxDao(), TransferNotifier(phoneStorage, phone), phone, factory,
            Provider { grants }, Provider { error("not used") })
        // Refreshing the phone's devices loads the pending join requests, and exactly one is
        // expected.
        runBlocking { devices.refreshDevices(phone.currentAuthSession()) }
        val request = devices.pendingJoinRequests.value.single()
        // The phone approves with the fingerprint of this device's stored public key, the value
        // the join screen showed, and the outcome must be GrantApproved.
        assertEquals(DeviceJoinOutcome.GrantApproved,
            runBlocking { devices.resolveJoinRequest(request, true, phone.currentIdentity()!!, PairingFingerprints.fingerprint(keys.getStoredPublicKey())) })
        // Returns only once this app's view model has started signing in after the approval.
        awaitMain { vm.isSigningIn.value }
        return request.joinRequestId
    }

    @Test
    fun joinedDeviceTakesItsKeyGrantAndOpensAClipSealedForTheAccount() = runBlocking {
        joinApprovedByThePhone()
        // The immediate sync must report success; this is the step where this device takes the
        // grant.
        assertEquals(ListenableWorker.Result.success(), runImmediateSync(app))

        // Bo, a contact of Ana, sends a clip sealed for Ana's account key set; the joined device opens it.
        val boStorage = relay.secondStorage("third_")
        val boDb = Room.inMemoryDatabaseBuilder(boStorage, AppDatabase::class.java).allowMainThreadQueries().build()
        val boStore = relay.phone("bo@example.org", "bo-phone", boStorage)
        val bo = contactClipboard(boStore, boStorage, boDb)
        // The third account resolves an invite created by this account, which makes the two
        // contacts. It then resolves this account's security before sealing the offer.
        val invite = relay.appContactsApi(store).createContactInvite(emptyMap()).body()!!
        ContactsRepository(relay.appContactsApi(boStore), boDb.contactsDao(), boStore, DeviceKeyStore(boStorage)).resolveInvite(invite.joinUrl)
        bo.resolveSecurity(store.userId!!)
        assertNotNull(bo.createContactClipboardOffer(boStore.currentIdentity()!!, store.userId!!, ClipboardCodec.createBundle("for Ana's laptop", null)) as? ServiceSuccess<*>)

        val joined = contactClipboard(store, app, db)
        // This device must list exactly one offer.
        val offer = ((joined.security.loadAllOffers(true, 20) as ServiceSuccess<*>).value as ContactClipboardOfferPageResponse).items!!.single()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The continuation runs on an IO thread while the test thread idles the main looper in 10
        // ms steps, so work it posts to the main looper can run until it completes.
        val apply = GlobalScope.async(Dispatchers.IO) { runContactClipboardContinuation(offer, joined, true, ClipboardPolicy(), { true }, clipboard) }
        while (!apply.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertNotNull(apply.await() as? ContactClipboardResult.Success<*>)
        // The system clipboard must now hold the bundle text sealed by the sender.
        assertEquals("for Ana's laptop", clipboard.primaryClip!!.getItemAt(0).text)
        boDb.close()
    }

    @Test
    fun changedGrantIsRefusedAndNoKeysAreKept() {
        val requestId = joinApprovedByThePhone()
        // The grant on the relay now names another joining device.
        relay.server.joinRequests.getValue(requestId).grant!!.addProperty("joiningDeviceId", "tablet")

        // Sync must answer retry rather than success, and the previous key set must stay Missing,
        // so nothing from the altered grant is kept.
        assertEquals(ListenableWorker.Result.retry(), runImmediateSync(app))
        val identity = store.currentIdentity()!!
        // Custody is looked up by the relay's canonical origin together with the user id.
        val relayDomain = ApprovalCrypto.canonicalOrigin(relay.server.url)
        assertEquals(CustodyState.Missing, ContactClipboardKeyStore(app, store).loadPreviousKeySet(relayDomain, identity.id).status)
        // The grant stays stored for this device and on the relay.
        assertEquals(requestId, store.getApprovedGrantRequest(identity, keys.getStoredPublicKey()))
        assertNotNull(relay.server.joinRequests.getValue(requestId).grant)
    }

    /**
     * Builds a FilesViewModel entirely on this device's store, database and relay clients. Only
     * the approval repository is passed in, so the test can share it with the direct submit.
     */
    private fun filesViewModel(approvals: FileApprovalRepository): FilesViewModel {
        val api = relay.appApi(store)
        val custody = ContactClipboardKeyStore(app, store)
        val files = relay.files(store, app, db)
        val apiFactory = IssuerBoundApiFactory(store, AuthInterceptor(store))
        return FilesViewModel(
            files,
            BatchRepository(api, files.manualE2e, db.outboxDao(), store, BatchRepository2(api, files.manualE2e, db.outboxDao(), files.store, store, app), files.store, files.clipboards, app),
            DeviceRepository(
                api, db.cachedDeviceDao(), db.outboxDao(), files.notifier, store, apiFactory,
                { ContactGrantRepository(store, { keys }, { custody }, apiFactory, app) }, { ClipboardCryptoRepository(api, store, keys) },
            ),
            ContactsRepository(relay.appContactsApi(store), db.contactsDao(), store, keys),
            store,
            approvals,
            SecureShareImportStore(app, store),
            ShareLinkRepository(api, store, db.shareLinkUploadIntentDao(), E2eKeyStore(app), app),
            app,
        )
    }

    /**
     * On the joined device the user compares the grant's security code and submits the own-file-keys
     * approval (OutboxSubmitLambda → TransferSuspendLambda → confirmFileKeys, then receive setup): a
     * wrong code keeps nothing, the shown code keeps the account's contact keys and completes the grant.
     */
    @Test
    fun confirmedSecurityCodeKeepsTheGrantedFileKeys() = runBlocking {
        val requestId = joinApprovedByThePhone()
        val identity = store.currentIdentity()!!
        val approvals = FileApprovalRepository(relay.appApi(store), store, keys, ContactClipboardKeyStore(app, store), app)
        val confirmation = approvals.contactKeys.prepareFileKeyConfirmation(identity)!!
        // Re-reads the key store on every call, so each check sees the custody state after the
        // step before it.
        val custody = { ContactClipboardKeyStore(app, store).loadPreviousKeySet(ApprovalCrypto.canonicalOrigin(relay.server.url), identity.id).status }

        // A code other than the grant's fingerprint must throw IllegalStateException. Custody then
        // stays Missing and the grant stays on the relay.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { withContext(Dispatchers.IO, TransferSuspendLambda(approvals, ApprovalResult(confirmation.accountId, confirmation, null, null, null, null, true), "0000 0000 0000")) }
        }
        assertEquals(CustodyState.Missing, custody())
        assertNotNull(relay.server.joinRequests.getValue(requestId).grant)

        // The Files tab's submit: the keys are imported, then receive setup runs and file security shows as on.
        val vm = filesViewModel(approvals)
        // claimRequestFor must hand out a scope for enableContactFiles, and !! fails the test if
        // it returns null.
        val scope = vm.claimRequestFor(identity, "enableContactFiles", false) { null }!!
        val submitted = Ref.BooleanRef()
        // Submits with the grant's own fingerprint as the compared code. submitted must be set and
        // the sync flow must show the enabled message.
        OutboxSubmitLambda(vm, ApprovalResult(confirmation.accountId, confirmation, null, null, null, null, true), confirmation.fingerprint, submitted, scope).invoke()
        assertTrue(submitted.element)
        assertEquals(app.getString(R.string.files_own_security_enabled), vm._syncFlow.value)
        // Success leaves the keys Ready and clears the grant both on the relay and in this
        // device's store.
        assertEquals(CustodyState.Ready, custody())
        assertNull(relay.server.joinRequests.getValue(requestId).grant)
        assertNull(store.getApprovedGrantRequest(identity, keys.getStoredPublicKey()))
    }
}
