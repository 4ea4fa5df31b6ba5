/*
 * Holds two unrelated roles chosen by constructor: an AES-GCM segment cipher with a random header,
 * or a token-keyed scheduler of delayed runnables. The untyped fields are reused by both roles and
 * cast on use, so each method only works on an object built by the matching constructor. In the
 * cipher role, encrypt and decrypt share one counter.
 */
package replay

import io.sentry.android.replay.util.c_2
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import serializers.FactoryCache
import tasks.TaskRunnable
import tokens.ReplayToken
import app.ui.files.AppUtils

class AesGcmStream : ScaffoldTopBarContent {
    private val cipher: Any
    private var key: Any
    private var counter: Long
    private val nonce: Any
    private val headerData: Any

    override val header: ByteBuffer
        get() = (headerData as ByteBuffer).asReadOnlyBuffer()

    @Throws(GeneralSecurityException::class)
    constructor(session: ContactsComposables, replayId: ByteArray) {
        cipher = ContactsErrorState.CIPHER.policy.getInstance("AES/GCM/NoPadding") as Cipher
        counter = 0L

        // Random salt of key size: it goes into the header and feeds HKDF, so every stream gets a
        // fresh key even for the same ikm and replayId.
        val id = RemoteFilesController.randomBytes(session.keySizeInBytes)
        nonce = RemoteFilesController.randomBytes(7)

        // Header layout: header length, salt, nonce prefix
        val prefixBlock = ByteBuffer.allocate(session.headerLength()).apply {
            put(session.headerLength().toByte())
            put(id)
            put(nonce as ByteArray)
            // flip sets the limit to the bytes written and the position to zero, so the header
            // reads from its start.
            flip()
        }

        headerData = prefixBlock

        val derivedKey = AppUtils.hkdfExpand(session.hkdfAlgorithm, session.ikm, id, replayId, session.keySizeInBytes)

        key = SecretKeySpec(derivedKey, "AES")
    }

    @Synchronized
    @Throws(GeneralSecurityException::class)
    override fun encrypt(data: ByteBuffer, headerBuffer: ByteBuffer, moreData: ByteBuffer) {
        (cipher as Cipher).init(Cipher.ENCRYPT_MODE, key as SecretKeySpec, ContactsComposables.segmentParams(nonce as ByteArray, counter, false))
        // Advancing right after init gives each call its own segment index.
        counter++

        if (headerBuffer.hasRemaining()) {
            // With a second input, data and headerBuffer are encrypted as one message, with its
            // ciphertext and tag written to moreData.
            cipher.update(data, moreData)
            cipher.doFinal(headerBuffer, moreData)
        } else {
            cipher.doFinal(data, moreData)
        }
    }

    @Synchronized
    @Throws(GeneralSecurityException::class)
    override fun decrypt(data: ByteBuffer, moreData: ByteBuffer) {
        (cipher as Cipher).init(Cipher.DECRYPT_MODE, key as SecretKeySpec, ContactsComposables.segmentParams(nonce as ByteArray, counter, true))
        counter++
        cipher.doFinal(data, moreData)
    }

    constructor(runnableScheduler: c_2, launcher: FactoryCache) {
        cipher = launcher
        key = runnableScheduler
        // In scheduler mode counter holds the delay, 90 minutes or 5,400,000 ms.
        counter = TimeUnit.MINUTES.toMillis(90L)
        nonce = Any()
        headerData = LinkedHashMap<ReplayToken, Runnable>()
    }

    fun cancel(token: ReplayToken) {
        synchronized(nonce) {
            (headerData as LinkedHashMap<ReplayToken, Runnable>).remove(token)
        }?.let { (key as c_2).a_3.removeCallbacks(it) }
    }

    fun schedule(token: ReplayToken) {
        val t = TaskRunnable(9, this, token)
        synchronized(nonce) {
            (headerData as LinkedHashMap<ReplayToken, Runnable>)[token] = t
        }
        (key as c_2).a_3.postDelayed(t, counter)
    }
}
