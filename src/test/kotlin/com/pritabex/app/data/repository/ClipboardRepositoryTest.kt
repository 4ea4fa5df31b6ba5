/*
 * Sends clipboard clips between devices signed in on the relay that RelayTestAccounts runs. Each
 * device has its own storage context, session store and ClipboardCryptoRepository. One test
 * publishes an encrypted plain-text clip, checks which devices can read it and checks that the
 * sender sees it delivered. The other publishes a rich bundle and reads it from the recipient's
 * history.
 */
package com.pritabex.app.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.auth.DeviceKeyStore
import app.clipboard.codec.ClipboardCodec
import app.trust.HtmlClipboardUtil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipboardRepositoryTest {
    private val relay = RelayTestAccounts()

    @After
    fun stop() = relay.server.stop()

    /**
     * Signs a device in on the relay's default account and wraps its API in a ClipboardRepository
     * whose crypto uses the device key store of the given context.
     */
    private fun phone(deviceId: String, context: Context): Pair<app.auth.EncryptedSessionStore, ClipboardRepository> {
        val store = relay.phone(deviceId = deviceId, context = context)
        val api = relay.appApi(store)
        return store to ClipboardRepository(api, store, ClipboardCryptoRepository(api, store, DeviceKeyStore(context)))
    }

    @Test
    fun clipPublishedEncryptedOnOnePhoneIsReadAsLatestOnTheOtherAndReportedDelivered() = runBlocking {
        val (_, phoneA) = phone("phone-a", ApplicationProvider.getApplicationContext())
        val (storeB, phoneB) = phone("phone-b", relay.secondStorage())
        // phone-c is a third device of the same account with its own storage. It is used only to
        // show that a non-recipient gets nothing.
        val (storeC, phoneC) = phone("phone-c", relay.secondStorage("third_"))

        // Only phone-b is named as a recipient. The result is cast to Long as the event id used
        // later to await delivery.
        val eventId = phoneA.sendEncrypted("text/plain", "hello from A".toByteArray(), listOf("phone-b"), null, null) as Long

        val sessionB = storeB.currentIdentity()!!
        val latest = phoneB.fetchLatest(sessionB, null)!!
        assertEquals("hello from A", latest.event.text)
        assertEquals("phone-a", latest.event.originDeviceId)
        assertTrue(phoneB.acknowledgeApplied(latest.event.id, "phone-a", "plain", sessionB))
        // A device of the same account that was not a recipient gets nothing: the clip is sealed
        // under the account key, so the recipient set the publish carries is what keeps it out.
        assertNull(phoneC.fetchLatest(storeC.currentIdentity()!!, null))
        // What keeps it out of another account's device is the sealing: handed the response phone-b
        // fetched, that device's crypto tries it with its own account's key and opens nothing.
        val raw = relay.appApi(storeB).clipboardLatest(null, sessionB).body()!!
        val other = relay.secondStorage("other_")
        val storeX = relay.phone("bo@example.org", "phone-x", other)
        val cryptoX = ClipboardCryptoRepository(relay.appApi(storeX), storeX, DeviceKeyStore(other))
        // Asserting that an account key exists shows the clip fails to open because the key
        // belongs to the wrong account, not because no key was found.
        val opened = cryptoX.decryptLatest(raw, cryptoX.resolveKeyContext()!!.also { assertNotNull(it.accountKey) })
        assertEquals(ClipboardContentType.Invalid, opened.disposition)
        assertNull(opened.event.text)

        // The sender waits for phone-b's delivery row, which follows phone-b's acknowledgement
        // above.
        val delivery = phoneA.awaitDeliveries(eventId, listOf("phone-b"), 2, 10)
        assertEquals(DeliveryStatus.Delivered, delivery.status)
        assertEquals(listOf("phone-b"), delivery.rows.map { it.deviceId })
    }

    @Test
    fun richClipShowsInTheOtherPhonesHistoryWithItsHtml() = runBlocking {
        val (_, phoneA) = phone("phone-a", ApplicationProvider.getApplicationContext())
        val (_, phoneB) = phone("phone-b", relay.secondStorage())
        // The HTML is sanitized first, so the value compared on phone-b is the sanitized form.
        val html = HtmlClipboardUtil.sanitize("<b>bold</b> text").html
        assertNotNull(phoneA.publishRichBundle(ClipboardCodec.createBundle("bold text", html), listOf("phone-b"), null))

        val item = phoneB.loadRecentEvents(10).events.single()
        assertEquals("bold text", item.text)
        assertEquals(html, item.richHtml)
        assertTrue(item.isRich)
    }
}
