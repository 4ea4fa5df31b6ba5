/*
 * Publishes each account's contact clipboard key set on the relay and follows how one account's
 * trust in a contact's key set moves. The set is unavailable before the accounts are contacts,
 * FirstUse on first sight, Tofu once pinned and Changed after the contact rotates keys. Both
 * accounts' trust repositories use the one in-memory database, each with its own storage context.
 */
package com.pritabex.app.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.trust.ContactClipboardKeyStore
import app.trust.ContactTrustRepository
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactClipboardKeyRepositoryTest {
    private val relay = RelayTestAccounts()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun stop() {
        db.close()
        relay.server.stop()
    }

    /**
     * Builds a key repository for one session over the shared database and the given storage.
     */
    private fun keys(store: EncryptedSessionStore, storage: Context) =
        ContactClipboardKeyRepository(relay.appApi(store), store, ContactClipboardKeyStore(storage, store), ContactTrustRepository(db, storage))

    @Test
    fun publishesOwnKeySetsAndTrustsAContactsKeySetOnFirstUse() = runBlocking {
        val store = relay.phone()
        val phone = keys(store, context)
        val boStorage = relay.secondStorage()
        val boStore = relay.phone("bo@example.org", "bo-phone", boStorage)
        val bo = keys(boStore, boStorage)

        // Each account publishes the key set it generated; a second sync finds the same set published.
        val own = (phone.syncOwnKeySet() as ServiceSuccess<*>).value as ContactClipboardLocalKeySet
        // A second sync yields a key set with the same hash, so repeated syncs keep the key set
        // already generated.
        assertTrue(own.publicKeySet.hash().contentEquals(((phone.syncOwnKeySet() as ServiceSuccess<*>).value as ContactClipboardLocalKeySet).publicKeySet.hash()))
        assertTrue(bo.syncOwnKeySet() is ServiceSuccess<*>)

        // The relay shows a key set to contacts only.
        assertEquals(FailureResult("contact_keyset_missing"), phone.loadContactKeySet(boStore.userId!!))
        val invite = relay.appContactsApi(boStore).createContactInvite(emptyMap()).body()!!
        ContactsRepository(relay.appContactsApi(store), db.contactsDao(), store, DeviceKeyStore(context)).resolveInvite(invite.joinUrl)

        val firstUse = (phone.loadContactKeySet(boStore.userId!!) as ServiceSuccess<*>).value as ContactClipboardSecuritySnapshot
        assertEquals(LocalTrustState.FirstUse, firstUse.trustState)
        // refreshTrustedKeySet pins the FirstUse snapshot as Tofu. A fresh load then reads Tofu
        // back, so the pin is stored rather than held only in the snapshot.
        assertEquals(LocalTrustState.Tofu, ((phone.refreshTrustedKeySet(firstUse) as ServiceSuccess<*>).value as ContactClipboardSecuritySnapshot).trustState)
        assertEquals(LocalTrustState.Tofu, ((phone.loadContactKeySet(boStore.userId!!) as ServiceSuccess<*>).value as ContactClipboardSecuritySnapshot).trustState)

        // Bo replaces his keys: the new set is proposed as the Changed candidate, not trusted.
        val published = relay.appApi(boStore).getContactClipboardOwnKeySet(peek = true, session = boStore.currentIdentity()!!).body()!!
        ContactClipboardKeyStore(boStorage, boStore).rotateKeys(published.relayDomain, published.participantId, published.directoryRevision, published.grantEpoch, true)
        assertTrue(bo.reconcileOwnKeySet(boStore.currentIdentity()!!, null) is ServiceSuccess<*>)
        val changed = (phone.loadContactKeySet(boStore.userId!!) as ServiceSuccess<*>).value as ContactClipboardSecuritySnapshot
        assertEquals(LocalTrustState.Changed, changed.trustState)
    }
}
