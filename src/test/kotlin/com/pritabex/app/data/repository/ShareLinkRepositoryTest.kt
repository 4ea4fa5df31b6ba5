/*
 * Drives ShareLinkRepository against the test relay from RelayTestAccounts, with an in-memory
 * intent table and an E2eKeyStore. The first test creates a link for a 2.5 MB file and checks the
 * progress reports. It then decrypts the relay's stored blob with the key from the URL fragment,
 * lists the link, and revokes it together with a leftover intent and its keys. The second test
 * shows that a leftover intent for the same file hash, with no keys saved, makes the create fail
 * instead of resuming. The relay is stopped after each test.
 */
package com.pritabex.app.data.repository

import android.content.Context
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pritabex.app.data.db.AppDatabase
import com.pritabex.app.data.db.ShareLinkUploadIntent
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareLinkRepositoryTest {
    private val accounts = RelayTestAccounts()
    private val server = accounts.server
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = accounts.phone()
    /**
     * allowMainThreadQueries lets the DAO calls run on the test thread inside runBlocking.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    private val intents = database.shareLinkUploadIntentDao()
    private val keys = E2eKeyStore(context)
    private val repository = ShareLinkRepository(accounts.appApi(store), store, intents, keys, context)
    /**
     * A getter, so it reads the store's identity on each access. The !! assumes the phone account
     * is signed in.
     */
    private val account get() = store.currentIdentity()!!

    @After
    fun stop() = server.stop()

    @Test
    fun linkIsCreatedInChunksListedAndRevoked() = runBlocking {
        // 2,500,000 bytes of a 0..250 pattern, large enough for the upload to report progress more
        // than once, as the size check below expects.
        val source = File(context.cacheDir, "report.bin").apply { writeBytes(ByteArray(2_500_000) { (it % 251).toByte() }) }
        val progress = mutableListOf<Int>()
        // getOrThrow turns a failed Result into a test failure.
        val created = repository.createShareLink(Uri.fromFile(source), "report.bin", account, 24, null) { progress += it }.getOrThrow()
        // The URL is the relay base, then /s/ and the token, then the key in a #k= fragment. A
        // fragment is not sent in HTTP requests.
        assertTrue(created.url.startsWith(server.url + "/s/" + created.link.token + "#k="))
        assertEquals(100, progress.last())
        assertTrue(progress.size > 1)
        // The relay holds nonce and ciphertext; the key in the fragment opens it to the file.
        val stored = java.net.URL("${server.url}/s/${created.link.token}").readBytes()
        // Decoded with the URL-safe alphabet, the form in which the fragment carries the key.
        val key = android.util.Base64.decode(created.url.substringAfter("#k="), android.util.Base64.URL_SAFE)
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes of the blob are the GCM nonce and the tag is 128 bits. The remainder,
        // from offset 12, is ciphertext plus tag.
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.GCMParameterSpec(128, stored, 0, 12))
        assertArrayEquals(source.readBytes(), cipher.doFinal(stored, 12, stored.size - 12))
        // The finished upload leaves no intent behind.
        assertEquals(0, intents.listActiveForAccount(account.id, 10).size)

        val listed = repository.listShareLinks(10, account).getOrThrow()
        // The listed link carries the same URL as at creation, key fragment included.
        assertEquals(listOf(created.url), listed.map { it.localShareUrl })
        // An intent left over from this link's upload, and its keys, go with the revoke.
        val now = java.time.Instant.now().toString()
        // Keyed by the link's id with status uploading, so listActiveForAccount counts it as
        // active until the revoke.
        intents.upsert(ShareLinkUploadIntent(created.link.id, account.id, "h", "report.bin", 1, 24, null, null, null, null, null, "uploading", now, now, null))
        // A 32-byte key and a 12-byte nonce saved under the link id.
        keys.saveKeys(created.link.id, ByteArray(32) to ByteArray(12))
        assertTrue(repository.revokeShareLink(created.link.id).isSuccess)
        assertEquals(0, intents.listActiveForAccount(account.id, 10).size)
        // Here isLegacyClear being false for the link id is taken as the keys having gone.
        assertFalse(keys.isLegacyClear(created.link.id))
        // loadShareLinks still returns the revoked link, now with a revokedAtUtc time, rather than
        // dropping it.
        assertNotNull(repository.loadShareLinks(10, account).getOrThrow().single().revokedAtUtc)
    }

    @Test
    fun leftoverIntentWithoutKeysIsNotResumed() = runBlocking {
        val source = File(context.cacheDir, "a.txt").apply { writeText("hello") }
        // The intent below uses the real hash from computeFileHash, so createShareLink matches it
        // to this same file.
        val hash = repository.computeFileHash(account, context.contentResolver, Uri.fromFile(source)).hash
        val now = java.time.Instant.now().toString()
        // A leftover intent in status created, and no keys are saved in E2eKeyStore under op1.
        intents.upsert(ShareLinkUploadIntent("op1", account.id, hash, "a.txt", 5, 24, null, null, null, null, null, "created", now, now, null))

        val failure = repository.createShareLink(Uri.fromFile(source), "a.txt", account, 24, null) {}.exceptionOrNull()
        // The failure names a legacy link. The intent stays active but now records lastError
        // upload_failed, and no link exists.
        assertTrue(failure!!.message!!.contains("legacy link"))
        assertEquals("upload_failed", intents.listActiveForAccount(account.id, 10).single().lastError)
        assertTrue(repository.loadShareLinks(10, account).getOrThrow().isEmpty())
    }
}
