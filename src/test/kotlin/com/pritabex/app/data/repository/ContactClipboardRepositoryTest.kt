/*
 * Sends contact clipboard offers from Ana to Bo, two accounts on the in-process relay with
 * separate databases, and checks both ends. Bo either applies an offer to the system clipboard or
 * declines it, and Ana's outgoing list shows the resulting state. Each repository pairs the relay
 * API with a key repository for trust and an ApplyJournalStore over its account's database.
 * sendToBo does the setup, so each test starts from one pending offer.
 */
package com.pritabex.app.data.repository

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.clipboard.codec.ClipboardCodec
import app.trust.ApplyJournalStore
import app.trust.ClipboardPolicy
import app.trust.ContactClipboardKeyStore
import app.trust.ContactTrustRepository
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.model.ContactClipboardOfferPageResponse
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ContactClipboardRepositoryTest {
    private val relay = RelayTestAccounts()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val boStorage = relay.secondStorage()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val boDb = Room.inMemoryDatabaseBuilder(boStorage, AppDatabase::class.java).allowMainThreadQueries().build()
    private val anaStore = relay.phone()
    private val boStore = relay.phone("bo@example.org", "bo-phone", boStorage)
    /**
     * These initializers run in declaration order, so relay, the stores and the databases above
     * must already exist when repository is called.
     */
    private val ana = repository(anaStore, context, db)
    private val bo = repository(boStore, boStorage, boDb)

    @After
    fun stop() {
        db.close()
        boDb.close()
        relay.server.stop()
    }

    private fun repository(store: EncryptedSessionStore, storage: Context, database: AppDatabase) =
        ContactClipboardRepository(
            relay.appApi(store),
            store,
            ContactClipboardKeyRepository(relay.appApi(store), store, ContactClipboardKeyStore(storage, store), ContactTrustRepository(database, storage)),
            ApplyJournalStore(database, storage),
        )

    /**
     * Loads incoming or outgoing offers and unwraps their items. Any failure result fails the cast
     * and, with it, the test.
     */
    private fun offers(repository: ContactClipboardRepository, incoming: Boolean) = runBlocking {
        ((repository.security.loadAllOffers(incoming, 20) as ServiceSuccess<*>).value as ContactClipboardOfferPageResponse).items!!
    }

    /** Both accounts publish their key sets and become contacts; Ana trusts Bo's key set and sends [text]. */
    private fun sendToBo(text: String): ContactClipboardOfferResponse = runBlocking {
        ana.security.syncOwnKeySet()
        bo.security.syncOwnKeySet()
        val invite = relay.appContactsApi(boStore).createContactInvite(emptyMap()).body()!!
        ContactsRepository(relay.appContactsApi(anaStore), db.contactsDao(), anaStore, DeviceKeyStore(context)).resolveInvite(invite.joinUrl)
        // Resolving security leaves Ana trusting Bo's set as Tofu before the offer is created.
        assertEquals(LocalTrustState.Tofu, (ana.resolveSecurity(boStore.userId!!) as ContactClipboardResult.Success).value.trustState)
        // The clip is a plain-text bundle with no HTML.
        val sent = ana.createContactClipboardOffer(anaStore.currentIdentity()!!, boStore.userId!!, ClipboardCodec.createBundle(text, null))
        ((sent as ServiceSuccess<*>).value as ContactClipboardSendReceipt).offer
    }

    @Test
    fun contactClaimsAnOfferAndGetsItsTextOnTheClipboard() = runBlocking {
        val sent = sendToBo("hello Bo")
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        // Bo's device trusts Ana's key set on first use while applying.
        val offer = offers(bo, incoming = true).single()
        // It runs off the main thread, as ApplyOfferCoroutine runs it; the clipboard write is posted to the main looper.
        val apply = GlobalScope.async(Dispatchers.IO) { runContactClipboardContinuation(offer, bo, true, ClipboardPolicy(), { true }, clipboard) }
        // The test thread is Robolectric's main looper thread, so the posted clipboard write runs
        // only when this loop idles the looper. It idles 10 ms at a time until the apply finishes.
        while (!apply.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        val applied = apply.await()

        // The outcome carries Ana's outgoing offer as the relay now shows it, together with the
        // key bo derives for the sent offer.
        assertEquals(ContactClipboardApplyOutcome(offers(ana, incoming = false).single(), bo.keyOf(sent), 1, retryable = true), (applied as ContactClipboardResult.Success).value)
        assertEquals("hello Bo", clipboard.primaryClip!!.getItemAt(0).text)
        // Claiming the offer also moves it to accepted on Ana's side.
        assertEquals("accepted", offers(ana, incoming = false).single().state)
    }

    @Test
    fun declinedOfferLeavesTheInboxAndTheSenderSeesItDeclined() = runBlocking {
        val sent = sendToBo("for Bo")
        val inbox = offers(bo, incoming = true)
        assertEquals(listOf(sent.offerId to "pending"), inbox.map { it.offerId to it.state })

        // Declining returns the updated offer. Afterwards the offer is gone from Bo's incoming
        // list, and Ana's outgoing copy reads declined.
        assertEquals("declined", ((bo.declineOffer(inbox.single()) as ServiceSuccess<*>).value as ContactClipboardOfferResponse).state)
        assertEquals(emptyList<ContactClipboardOfferResponse>(), offers(bo, incoming = true))
        assertEquals(listOf("declined"), offers(ana, incoming = false).map { it.state })
        // A declined offer can't be declined again.
        assertEquals(FailureResult("state_conflict"), bo.declineOffer(inbox.single()))
    }
}
