package com.pritabex.app.data.repository

import androidx.test.core.app.ApplicationProvider
import app.auth.EncryptedSessionStore
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class SecureShareImportStoreTest {
    @Test
    fun importIsStoredSealedReadBackIntactAndRemoved() {
        AndroidKeyStoreStandIn.install()
        val sessions = EncryptedSessionStore(ApplicationProvider.getApplicationContext())
        sessions.saveSession("http://localhost:8080", "dev1", "Phone", "user-1", "a", "r", "folder", "a@example.org", true)
        val store = SecureShareImportStore(ApplicationProvider.getApplicationContext(), sessions)
        val bytes = ByteArray(1_500_000) { (it % 7).toByte() }

        val meta = store.storeImport({ bytes.inputStream() }, ClipboardItemType.File, "notes.txt")
        assertEquals(2, meta.chunkCount)
        val payload = File(store.importDir, meta.importId + "/payload").readBytes()
        assertTrue(payload.size > bytes.size)
        // A staging directory whose metadata is written but not yet renamed into place is not listed.
        File(store.importDir, meta.importId).copyRecursively(File(store.importDir, ".pending-other"))
        assertEquals(listOf(meta), store.listAllMetadata())
        assertArrayEquals(bytes, store.openPayloadStream(meta).use { it.readBytes() })

        store.removeExistingImport(meta)
        assertEquals(emptyList<SecureShareImportMetadata>(), store.listAllMetadata())
    }
}
