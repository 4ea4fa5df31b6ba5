package com.pritabex.app.data.repository

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
    private val repository = ShareLinkRepository(
        device.api, device.store, device.database.shareLinkUploadIntentDao(), E2eKeyStore(device.context), device.context,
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
        // The relay holds the nonce and ciphertext, never the file itself.
        val stored = java.net.URL("${server.url}/s/${created.link.token}").readBytes()
        assertEquals(12 + source.length() + 16, stored.size.toLong())
        // The same file again reuses the ready link.
        val again = repository.createShareLink(Uri.fromFile(source), "report.bin", device.account, 24, null) {}.getOrThrow()
        assertEquals(created.link.token, again.link.token)

        val listed = repository.loadShareLinks(10, device.account).getOrThrow()
        assertEquals(listOf(created.link.token), listed.map { it.token })
        assertTrue(repository.revokeShareLink(created.link.id).isSuccess)
        assertNotNull(repository.loadShareLinks(10, device.account).getOrThrow().single().revokedAtUtc)
    }
}
