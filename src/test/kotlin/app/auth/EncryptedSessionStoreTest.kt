/*
 * Checks EncryptedSessionStore under Robolectric against an installed key store: each test starts
 * from a fresh store, saves a session through one helper, and then checks what the store reads
 * back, refuses or drops. The cases cover session and identity reads, clearing, which server
 * addresses are accepted, which identity a pending publish belongs to, refusal of an identity that
 * a later save has replaced, and the size cap on a stored id set.
 */
package app.auth

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class EncryptedSessionStoreTest {
    private lateinit var store: EncryptedSessionStore

    @Before
    fun setUp() {
        // Installed in each setUp before the store is built, so the store built next finds the key
        // store already in place.
        AndroidKeyStoreStandIn.install()
        store = EncryptedSessionStore(ApplicationProvider.getApplicationContext())
    }

    /**
     * The device id is passed with blanks around it, yet the test expects "device-1" to be read
     * back, so saveSession trims it; only the access token varies between calls.
     */
    private fun save(accessToken: String = "access-1") =
        store.saveSession(
            "http://localhost:8080", " device-1 ", "Pixel", "user-1", accessToken, "refresh-1",
            "folder-1", "a@example.org", true,
        )

    @Test
    fun savesReadsAndClearsSessionAndIdentity() {
        save()

        val session = store.currentAuthSession()
        assertEquals("http://localhost:8080", session.serverUrl)
        assertEquals("user-1", session.userId)
        assertEquals("device-1", session.deviceId)
        assertEquals("folder-1", session.folderId)
        assertEquals("access-1", session.accessToken)
        assertEquals("refresh-1", session.refreshToken)
        assertTrue(store.hasSession)
        // A second store built on the same context reads the same Account, so the identity
        // outlives the instance that saved it; its epoch is whatever the first store reports.
        assertEquals(
            Account("user-1", "device-1", store.sessionEpoch, "http://localhost:8080"),
            EncryptedSessionStore(ApplicationProvider.getApplicationContext()).currentIdentity(),
        )

        // After clearing, hasSession is false, no identity is read, and the auth session still
        // comes back, but with a null access token.
        store.clearSession()
        assertFalse(store.hasSession)
        assertNull(store.currentIdentity())
        assertNull(store.currentAuthSession().accessToken)
    }

    @Test(expected = IllegalArgumentException::class)
    fun plainHttpServerOtherThanLoopbackIsRefused() {
        store.saveSession(
            "http://relay.example.org", "device-1", "Pixel", "user-1", "access-1", "refresh-1",
            "folder-1", null, false,
        )
    }

    @Test
    fun pendingPublishIsKeptOnlyForItsOwnIdentity() {
        save()
        val identity = store.currentIdentity()!!
        val entry = ScopeEntry(
            "user-1", "device-1", "event-1", "text/plain", "hi", null, false, 0, setOf("device-2"),
            identity.relay,
        )
        // An identity that differs only in its device is refused, and the commit returns false
        // rather than throwing.
        assertFalse(store.commitPendingPublish(identity.copy(device = "device-9"), entry))
        assertTrue(store.commitPendingPublish(identity, entry))
        assertEquals(entry, store.pendingPublishFor(identity))
        // Clearing with the entry's own event id removes it, so nothing is left to read.
        store.clearPendingPublishIfMatch(identity, "event-1")
        assertNull(store.readPendingPublish())
    }

    @Test(expected = ClipMismatchException::class)
    fun staleIdentityIsRefused() {
        save()
        val identity = store.currentIdentity()!!
        // Saving again makes the earlier identity stale (an Account carries sessionEpoch), so
        // running under it throws ClipMismatchException.
        save(accessToken = "access-2")
        store.runIfIdentity(identity) { Unit }
    }

    @Test
    fun cappedSetDropsTheOldestIds() {
        (200 downTo 0).forEach { store.addToStringSetCapped("handled_push_events", "event-$it") }
        assertFalse(store.isPushEventHandled("event-200"))
        assertTrue((0..199).all { store.isPushEventHandled("event-$it") })
    }
}
