/*
 * Tests the apply-journal store over an in-memory Room database. Inserting the same entry twice is
 * idempotent, and a transition applies only when the caller's expected revision still matches the
 * row. A row whose payload is changed through the DAO while keeping its old mac no longer loads.
 * allowMainThreadQueries lets the DAO run inside runBlocking on the test thread.
 */
package app.trust

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pritabex.app.data.db.AppDatabase
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class ApplyJournalStoreTest {
    /**
     * Installing the keystore inside this initializer puts it in place before the store below is
     * built, because properties initialize in declaration order.
     */
    private val context: Context = ApplicationProvider.getApplicationContext<Context>().also { AndroidKeyStoreStandIn.install() }
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val store = ApplyJournalStore(database, context)
    private val entry = ContactClipboardApplyJournalEntry(
        "https://relay.example.org", UUID.randomUUID().toString(), UUID.randomUUID().toString(),
        UUID.randomUUID().toString(), ByteArray(32) { 7 }, 1_000L,
    )
    /**
     * The row key is relayDomain, ownerParticipantId and offerId joined by "|", the same id that
     * load and applyTransition take.
     */
    private val id = "${entry.relayDomain}|${entry.ownerParticipantId}|${entry.offerId}"

    @After
    fun close() = database.close()

    @Test
    fun journalStepsForwardOnlyFromTheExpectedRevision() = runBlocking {
        assertEquals(JournalStatus.Created, store.insert(entry).status)
        assertEquals(JournalStatus.Unchanged, store.insert(entry).status)
        // A fresh row is at revision 1, so a step that expects 1 applies.
        val ready = store.applyTransition(id, 1L, ContactClipboardJournalState.Ready, 2_000L)
        assertEquals(JournalStatus.Updated, ready.status)
        assertEquals(ContactClipboardJournalState.Ready, store.load(id).entry!!.state)
        // Both later attempts are refused as Stale; the one expecting revision 1 fails because the
        // first step has moved the row on.
        assertEquals(JournalStatus.Stale, store.applyTransition(id, 1L, ContactClipboardJournalState.WriteStarted, 3_000L).status)
        assertEquals(JournalStatus.Stale, store.applyTransition(id, 2L, ContactClipboardJournalState.Acked, 3_000L).status)
    }

    @Test
    fun rowEditedOutsideTheStoreDoesNotLoad() = runBlocking {
        store.insert(entry)
        val row = database.contactClipboardApplyJournalDao().get(id)!!
        // The edit swaps "Claimed" for "Applied" in the payload but passes the row's old mac, and
        // it expects and keeps revision 1; the store then reports Unavailable, not the edited
        // state.
        database.contactClipboardApplyJournalDao().updateIfRevision(id, 1L, row.payload.replace("\"Claimed\"", "\"Applied\""), 1L, row.mac)
        assertEquals(ContactClipboardOfferState.Unavailable, store.load(id).status)
    }
}
