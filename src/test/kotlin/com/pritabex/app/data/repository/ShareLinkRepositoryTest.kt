package com.pritabex.app.data.repository

import android.net.Uri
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
import stubs.server.RelayStandIn

@RunWith(RobolectricTestRunner::class)
class ShareLinkRepositoryTest {
    private val server = RelayStandIn(0).start()
    private val device = RelaySession(server, "ana@example.org", "dev1")
    private val keys = E2eKeyStore(device.context)
    private val repository = ShareLinkRepository(
        device.api, device.store, device.database.shareLinkUploadIntentDao(), keys, device.context,
    )

    @After
    fun stop() = server.stop()

    @Test
    fun linkIsCreatedInChunksListedAndRevoked() = runBlocking {
        val source = File(device.context.cacheDir, "report.bin").apply { writeBytes(ByteArray(2_500_000) { (it % 251).toByte() }) }
        val progress = mutableListOf<Int>()
        val created = repository.createShareLink(Uri.fromFile(source), "report.bin", device.account, 24, null) { progress += it }.getOrThrow()
        assertTrue(created.url.startsWith(server.url + "/s/" + created.link.token + "#k="))
        assertEquals(100, progress.last())
        assertTrue(progress.size > 1)
        // The relay holds nonce and ciphertext; the key in the fragment opens it to the file.
        val stored = java.net.URL("${server.url}/s/${created.link.token}").readBytes()
        val key = android.util.Base64.decode(created.url.substringAfter("#k="), android.util.Base64.URL_SAFE)
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, javax.crypto.spec.SecretKeySpec(key, "AES"), javax.crypto.spec.GCMParameterSpec(128, stored, 0, 12))
        assertArrayEquals(source.readBytes(), cipher.doFinal(stored, 12, stored.size - 12))
        // The finished upload leaves no intent behind.
        val intents = device.database.shareLinkUploadIntentDao()
        assertEquals(0, intents.listActiveForAccount(device.account.id, 10).size)

        val listed = repository.listShareLinks(10, device.account).getOrThrow()
        assertEquals(listOf(created.url), listed.map { it.localShareUrl })
        // An intent left over from this link's upload, and its keys, go with the revoke.
        val now = java.time.Instant.now().toString()
        intents.upsert(ShareLinkUploadIntent(created.link.id, device.account.id, "h", "report.bin", 1, 24, null, null, null, null, null, "uploading", now, now, null))
        keys.saveKeys(created.link.id, ByteArray(32) to ByteArray(12))
        assertTrue(repository.revokeShareLink(created.link.id).isSuccess)
        assertEquals(0, intents.listActiveForAccount(device.account.id, 10).size)
        assertFalse(keys.isLegacyClear(created.link.id))
        assertNotNull(repository.loadShareLinks(10, device.account).getOrThrow().single().revokedAtUtc)
    }

    @Test
    fun leftoverIntentWithoutKeysIsNotResumed() = runBlocking {
        val source = File(device.context.cacheDir, "a.txt").apply { writeText("hello") }
        val hash = repository.computeFileHash(device.account, device.context.contentResolver, Uri.fromFile(source)).hash
        val now = java.time.Instant.now().toString()
        val intents = device.database.shareLinkUploadIntentDao()
        intents.upsert(ShareLinkUploadIntent("op1", device.account.id, hash, "a.txt", 5, 24, null, null, null, null, null, "created", now, now, null))

        val failure = repository.createShareLink(Uri.fromFile(source), "a.txt", device.account, 24, null) {}.exceptionOrNull()
        assertTrue(failure!!.message!!.contains("legacy link"))
        assertEquals("upload_failed", intents.listActiveForAccount(device.account.id, 10).single().lastError)
        assertTrue(repository.loadShareLinks(10, device.account).getOrThrow().isEmpty())
    }
}
