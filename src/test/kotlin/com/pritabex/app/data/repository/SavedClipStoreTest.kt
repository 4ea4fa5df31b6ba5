/*
 * Checks that SavedClipStore keeps a protected clip in the Room table without a plain body and
 * with a ciphertext that does not contain the secret. It also checks that the store decrypts the
 * clip back and deletes the row on removal.
 */
package com.pritabex.app.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.auth.ClipBodySuccess
import app.auth.ProtectedClipKeys
import com.pritabex.app.data.db.AppDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SavedClipStoreTest {
    @Test
    fun protectedClipIsSealedReadBackAndRemoved() = runBlocking {
        // Installed before ProtectedClipKeys is built and used, so saveClip has a keystore in
        // which to create its key.
        AndroidKeyStoreStandIn.install()
        val dao = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
            .allowMainThreadQueries().build().savedClipDao()
        val store = SavedClipStore(dao, ProtectedClipKeys())
        assertEquals(ClipBodySuccess(Unit), store.saveClip(null, "Wi-Fi", "hunter2", isProtected = true, isFavorite = false))
        val clip = dao.getAll().single()
        assertNull(clip.plainBody)
        // The !! expects a protected save to fill encryptedBody. The check shows only that the
        // secret does not appear verbatim in it.
        assertFalse(clip.encryptedBody!!.contains("hunter2"))
        assertEquals("hunter2", store.decrypt(clip))
        store.removeClip(clip)
        assertEquals(0, dao.getAll().size)
    }
}
