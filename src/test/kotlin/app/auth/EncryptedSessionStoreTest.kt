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
        AndroidKeyStoreStandIn.install()
        store = EncryptedSessionStore(ApplicationProvider.getApplicationContext())
    }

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
        assertEquals(
            Account("user-1", "device-1", store.sessionEpoch, "http://localhost:8080"),
            EncryptedSessionStore(ApplicationProvider.getApplicationContext()).currentIdentity(),
        )

        store.clearSession()
        assertFalse(store.hasSession)
        assertNull(store.currentIdentity())
        assertNull(store.currentAuthSession().accessToken)
    }

    @Test(expected = ClipMismatchException::class)
    fun staleIdentityIsRefused() {
        save()
        val identity = store.currentIdentity()!!
        save(accessToken = "access-2")
        store.runIfIdentity(identity) { Unit }
    }
}
