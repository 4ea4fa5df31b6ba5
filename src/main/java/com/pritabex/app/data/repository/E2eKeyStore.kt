package com.pritabex.app.data.repository

import app.trust.CaseFunction0
import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import app.auth.Account
import app.trust.ManualTransferCrypto
import java.io.File
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Keys of end-to-end encrypted share links, kept in EncryptedSharedPreferences
 * "pritabex-share-link-e2e-v1". One activity id, AES-256 key and nonce per account and file
 * content, so the same file encrypts to the same bytes and a ready link can be reused. The key
 * travels only in the link's URL fragment.
 */
class E2eKeyStore(val context: Context) {
    /** The encrypted copy of a file: nonce followed by AES-GCM ciphertext, and its SHA-256. */
    class EncryptedUpload(val activityId: String, val contentHash: String, val keyFragment: String, val file: File)

    // The encrypted store of the link keys (CaseFunction0 case 12).
    @Suppress("UNCHECKED_CAST")
    private val prefs: SharedPreferences by lazy(CaseFunction0(this, 12) as () -> SharedPreferences)

    @Synchronized
    fun encrypt(account: Account, resolver: ContentResolver, uri: Uri, plaintextHash: String): EncryptedUpload {
        val slot = "activity:${account.id}:$plaintextHash"
        val activityId = prefs.getString(slot, null)?.takeIf { prefs.contains("key:$it") }
            ?: UUID.randomUUID().toString().replace("-", "").also { id ->
                val material = ByteArray(44).also { SecureRandom().nextBytes(it) }
                prefs.edit().putString("key:$id", Base64.encodeToString(material, Base64.NO_WRAP))
                    .putString("slot:$id", slot).putString(slot, id).commit()
            }
        val material = Base64.decode(prefs.getString("key:$activityId", null), Base64.NO_WRAP)
        val key = material.copyOfRange(0, 32)
        val nonce = material.copyOfRange(32, 44)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        val digest = MessageDigest.getInstance("SHA-256")
        val file = File.createTempFile("share-link-", ".tbsl", context.cacheDir)
        try {
            val input = resolver.openInputStream(uri) ?: throw ShareLinksException("Could not read the selected file")
            input.use { source ->
                DigestOutputStream(file.outputStream(), digest).use { out ->
                    out.write(nonce)
                    CipherOutputStream(out, cipher).use { source.copyTo(it) }
                }
            }
        } catch (error: Exception) {
            file.delete()
            throw error
        }
        val fragment = "#k=" + Base64.encodeToString(key, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        return EncryptedUpload(activityId, ManualTransferCrypto.base64(digest.digest()), fragment, file)
    }

    /** Keys of a resumable upload, kept until [forget]. */
    fun saveKeys(operationId: String, keys: Pair<ByteArray, ByteArray>) {
        prefs.edit().putString("op:$operationId", Base64.encodeToString(keys.first + keys.second, Base64.NO_WRAP)).commit()
    }

    /** True when this device holds the end-to-end keys of [operationId]. */
    fun isLegacyClear(operationId: String): Boolean = prefs.contains("op:$operationId")

    fun loadKeys(operationId: String): Pair<ByteArray, ByteArray> {
        val material = prefs.getString("op:$operationId", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
            ?: throw ShareLinksException("The keys of this upload are no longer on this device")
        return material.copyOfRange(0, 32) to material.copyOfRange(32, material.size)
    }

    fun forget(operationId: String) {
        prefs.edit().remove("op:$operationId").commit()
    }

    /** Keeps the browser URL of a created link so the list can offer it again. */
    fun remember(accountId: String, linkId: String, url: String) {
        prefs.edit().putString("link:$accountId:$linkId", url).commit()
    }

    /** Keeps the browser URL of a link this device created ([remember]). */
    fun submit(event: TransferEvent) = remember(event.accountId, event.linkId, event.url)

    fun keyFor(accountId: String, linkId: String): String? = prefs.getString("link:$accountId:$linkId", null)

    @Synchronized
    fun deleteKey(activityId: String) {
        val slot = prefs.getString("slot:$activityId", null)
        prefs.edit().remove("key:$activityId").remove("op:$activityId").remove("slot:$activityId").apply { slot?.let { remove(it) } }.commit()
    }
}
