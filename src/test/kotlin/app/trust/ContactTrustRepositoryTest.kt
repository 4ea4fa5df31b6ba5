/*
 * Tests the contact trust repository over an in-memory Room database. The first key set registered
 * for a scope is stored at level Tofu. Registering the same set again changes nothing, and a
 * different set for the same participant is refused as Stale. A row whose payload is rewritten
 * through the DAO, keeping its mac and revision, loads as Unavailable.
 */
package app.trust

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pritabex.app.data.clipboard.newLocalKeySet
import com.pritabex.app.data.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ContactTrustRepositoryTest {
    /**
     * Installing the keystore in this initializer runs it before the repository below is
     * constructed.
     */
    private val context: Context = ApplicationProvider.getApplicationContext<Context>().also { AndroidKeyStoreStandIn.install() }
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repository = ContactTrustRepository(database, context)
    private val contact = newLocalKeySet().publicKeySet
    /**
     * The scope is the contact's relay domain and participant id, with a random id between them.
     */
    private val scope = ContactTrustScope(contact.relayDomain, java.util.UUID.randomUUID().toString(), contact.participantId)

    @After
    fun close() = database.close()

    @Test
    fun firstKeySetIsTrustedOnFirstUseAndAnotherOneIsNotTakenOver() = runBlocking {
        assertEquals(TrustState.Created, repository.registerTrust(scope, contact).state)
        val loaded = repository.loadTrust(scope)
        assertEquals(LoadState.Ready, loaded.status)
        assertEquals(TrustLevel.Tofu, loaded.record!!.level)
        assertEquals(TrustState.Unchanged, repository.registerTrust(scope, contact).state)
        // This is a new key set on the same relay, copied onto the contact's participant id, so
        // only the keys differ from the trusted set.
        val other = newLocalKeySet(contact.relayDomain).publicKeySet.copy(participantId = contact.participantId)
        // Stale means the trusted record is not replaced by the new keys.
        assertEquals(TrustState.Stale, repository.registerTrust(scope, other).state)
    }

    @Test
    fun rowChangedBehindTheStoresBackIsUnavailable() = runBlocking {
        repository.registerTrust(scope, contact)
        val row = database.contactClipboardTrustDao().get(scope.toKey())!!
        // The named arguments keep the scope key, revision, marker hash and mac, and change only
        // the level text in the payload from Tofu to Verified.
        database.contactClipboardTrustDao().updateIfRevision(
            scopeKey = row.scopeKey, expectedRevision = row.revision, markerHash = row.markerHash,
            payload = row.payload.replace("\"Tofu\"", "\"Verified\""), revision = row.revision, mac = row.mac,
        )
        assertEquals(LoadState.Unavailable, repository.loadTrust(scope).status)
    }
}
