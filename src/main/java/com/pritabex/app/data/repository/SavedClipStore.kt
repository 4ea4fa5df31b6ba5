/*
 * Stores saved clips through the DAO and encrypts protected ones with AES-GCM. Saving encrypts
 * with the key from ProtectedClipKeys and stores the IV plus ciphertext as Base64. Reading decodes
 * that blob and decrypts it with the key found under a fixed AndroidKeyStore alias. Both paths
 * report through ClipBodyResult, and an invalidated key is deleted on either path.
 */
package com.pritabex.app.data.repository

import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.UserNotAuthenticatedException
import android.util.Base64
import app.auth.ClipBodyFailure
import app.auth.ClipBodyResult
import app.auth.ClipBodySuccess
import app.auth.ClipBodyUnavailable
import app.auth.ProtectedClipKeys
import com.pritabex.app.data.db.SavedClip
import com.pritabex.app.data.db.SavedClipDao
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SavedClipStore(
    val dao: SavedClipDao,
    private val crypto: ProtectedClipKeys
) {

    suspend fun saveClip(
        id: String?,
        title: String,
        content: String,
        isProtected: Boolean,
        isFavorite: Boolean
    ): ClipBodyResult {
        val now = Instant.now().toString()
        // An existing row keeps its id, creation time, last use and use count; a null id or one
        // not found makes a new clip.
        val existing = id?.let { dao.getById(it) }

        val clip = if (isProtected) {
            // The stored blob is the GCM IV followed by the ciphertext, Base64-encoded.
            val encrypted: ClipBodyResult = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // No IV is passed, so the cipher generates one, read back through cipher.iv;
                // readClipBody expects it to be 12 bytes long.
                cipher.init(Cipher.ENCRYPT_MODE, crypto.getOrCreateKey())
                val body = cipher.doFinal(content.toByteArray(Charsets.UTF_8))
                ClipBodySuccess(Base64.encodeToString(cipher.iv + body, Base64.NO_WRAP))
            } catch (e: UserNotAuthenticatedException) {
                ClipBodyUnavailable
            } catch (e: KeyPermanentlyInvalidatedException) {
                // Deleting the key lets the next save create a fresh one, but every clip encrypted
                // under the old key stays unreadable.
                crypto.deleteKey()
                ClipBodyFailure("Screen lock changed \u2014 this protected clip can no longer be decrypted")
            } catch (e: InvalidAlgorithmParameterException) {
                ClipBodyFailure("Set up a screen lock to use protected clips")
            } catch (e: Exception) {
                ClipBodyFailure(e.message ?: "Protected clips unavailable")
            }
            // If encryption is unavailable or fails, the method returns early and nothing is
            // upserted.
            val blob = when (encrypted) {
                is ClipBodySuccess<*> -> encrypted.value as String
                is ClipBodyUnavailable -> return encrypted
                is ClipBodyFailure -> return encrypted
            }
            // Only unprotected clips derive a title from their content; a protected clip keeps its
            // trimmed title even when that is empty.
            SavedClip(
                id = existing?.id ?: UUID.randomUUID().toString(),
                title = title.trim(),
                plainBody = null,
                encryptedBody = blob,
                isProtected = true,
                isFavorite = isFavorite,
                createdAtUtc = existing?.createdAtUtc ?: now,
                lastUsedAtUtc = existing?.lastUsedAtUtc,
                useCount = existing?.useCount ?: 0
            )
        } else {
            SavedClip(
                id = existing?.id ?: UUID.randomUUID().toString(),
                title = title.trim().ifEmpty {
                    // Runs of whitespace collapse to one space, so "  a\n\n b " gives "a b". Text
                    // over 48 characters keeps the first 48, drops trailing spaces and adds an
                    // ellipsis. Blank content gives "Untitled clip".
                    content.trim()
                        .replace(Regex("\\s+"), " ")
                        .let {
                            when {
                                it.isEmpty() -> "Untitled clip"
                                it.length > 48 -> it.take(48).trimEnd() + "…"
                                else -> it
                            }
                        }
                },
                plainBody = content,
                encryptedBody = null,
                isProtected = false,
                isFavorite = isFavorite,
                createdAtUtc = existing?.createdAtUtc ?: now,
                lastUsedAtUtc = existing?.lastUsedAtUtc,
                useCount = existing?.useCount ?: 0
            )
        }
        // The upsert writes under the kept or new id, so an edit replaces the earlier row.
        dao.upsert(clip)
        return ClipBodySuccess(Unit)
    }

    suspend fun removeClip(clip: SavedClip) = dao.delete(clip.id)

    /** The clip's plain text, or null when it cannot be read now. */
    fun decrypt(clip: SavedClip): String? = (readClipBody(clip) as? ClipBodySuccess<*>)?.value as? String

    /**
     * An unprotected clip returns its plain body, or an empty string when that body is null.
     */
    fun readClipBody(clip: SavedClip): ClipBodyResult {
        if (!clip.isProtected) {
            return ClipBodySuccess(clip.plainBody.orEmpty())
        }
        val blob = clip.encryptedBody
            ?: return ClipBodyFailure("Protected clip has no body")
        return try {
            val bytes = Base64.decode(blob, Base64.NO_WRAP)
            // At least one byte must follow the 12-byte IV; otherwise the IllegalArgumentException
            // falls to the generic catch, and its message is returned.
            require(bytes.size > 12) { "corrupt protected clip blob" }
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            val key = keyStore.getKey("pritabex_protected_clips", null) as? SecretKey
                ?: throw KeyPermanentlyInvalidatedException()
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
            // doFinal checks the 128-bit GCM tag, so an altered blob or a wrong key throws and
            // ends in a failure result.
            val plain = cipher.doFinal(bytes, 12, bytes.size - 12)
            ClipBodySuccess(String(plain, Charsets.UTF_8))
        } catch (e: UserNotAuthenticatedException) {
            ClipBodyUnavailable
        } catch (e: KeyPermanentlyInvalidatedException) {
            crypto.deleteKey()
            ClipBodyFailure("Screen lock changed \u2014 this protected clip can no longer be decrypted")
        } catch (e: InvalidAlgorithmParameterException) {
            ClipBodyFailure("Set up a screen lock to use protected clips")
        } catch (e: Exception) {
            ClipBodyFailure(e.message ?: "Protected clips unavailable")
        }
    }

}
