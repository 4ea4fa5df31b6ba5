/*
 * Runs ContactsRepository against the in-process relay. It covers creating invites and resolving
 * them by join URL or short code, refreshing and observing contacts, renaming, removing and
 * blocking, and the reasons invites are refused. A null result from resolveInvite or
 * runAccountAction stands for success, and the contact list is read back after each change.
 */
package com.pritabex.app.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.contacts.ContactsSnapshot
import app.contacts.InviteErrorReason
import app.contacts.InviteFailure
import com.pritabex.app.data.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsRepositoryTest {
    private val relay = RelayTestAccounts()
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun stop() {
        db.close()
        relay.server.stop()
    }

    @Test
    fun invitesAcceptsListsRenamesRemovesAndBlocksAContact() = runBlocking {
        val store = relay.phone()
        val repository = ContactsRepository(relay.appContactsApi(store), db.contactsDao(), store,
            DeviceKeyStore(ApplicationProvider.getApplicationContext()))
        // Refreshes from the relay and unwraps the snapshot's contacts; any other result fails the
        // cast.
        suspend fun contacts() = ((repository.refreshContacts("now") as SyncSuccess<*>).snapshot as ContactsSnapshot).contacts

        val own = repository.createInvite() as CreateInviteSuccess
        assertEquals("contact", own.invite.scope)

        // The contact is a second account; it creates invites on its own device and the phone accepts them.
        val bo = relay.signIn("bo@example.org", "bo-phone")
        val boApi = relay.contactsApiFor(bo.accessToken)
        val boInvite = boApi.createContactInvite(emptyMap()).body()!!
        // Resolving Bo's invite by join URL makes him the only contact.
        assertNull(repository.resolveInvite(boInvite.joinUrl))
        assertEquals(listOf(bo.userId), contacts().map { it.contactUserId })

        // The rename is sent with surrounding spaces. Both the refreshed list and the locally
        // observed contacts show the trimmed name.
        assertNull(repository.runAccountAction { ContactApiSuspendCall(2, repository, bo.userId, " Bo ").call() as retrofit2.Response<*> })
        assertEquals("Bo", contacts().single().nickname)
        assertEquals("Bo", repository.observeContacts().single().nickname)

        assertNull(repository.runAccountAction { repository.api.removeContact(bo.userId) })
        assertTrue(contacts().isEmpty())

        // After removal, a new invite resolved by short code links the accounts again. Blocking
        // then removes Bo and adds him to the relay's blocked set for this account.
        assertNull(repository.resolveInvite(boApi.createContactInvite(emptyMap()).body()!!.shortCode!!))
        assertNull(repository.runAccountAction { repository.api.blockContact(bo.userId) })
        assertTrue(contacts().isEmpty())
        assertTrue(bo.userId in relay.server.users.getValue(store.userId!!).blocked)
    }

    @Test
    fun ownAndUsedInvitesAreRefusedWithTheirReason() = runBlocking {
        val store = relay.phone()
        val repository = ContactsRepository(relay.appContactsApi(store), db.contactsDao(), store,
            DeviceKeyStore(ApplicationProvider.getApplicationContext()))
        val own = (repository.createInvite() as CreateInviteSuccess).invite
        assertEquals(InviteFailure.RemoteError(InviteErrorReason.OWN), repository.resolveInvite(own.joinUrl))

        val bo = relay.signIn("bo@example.org", "bo-phone")
        val boInvite = relay.contactsApiFor(bo.accessToken).createContactInvite(emptyMap()).body()!!
        // The first use of Bo's short code succeeds, and a second use of the same code is refused
        // as USED.
        assertNull(repository.resolveInvite(boInvite.shortCode!!))
        assertEquals(InviteFailure.RemoteError(InviteErrorReason.USED), repository.resolveInvite(boInvite.shortCode!!))
    }
}
