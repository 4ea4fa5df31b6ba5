/*
 * Imports shared content into app-private storage as AES-GCM encrypted chunks, and tags each
 * import with the current account scope and session generation. storeImport reads the source
 * twice: once to hash and measure it, and again to encrypt it chunk by chunk into a staging
 * directory, which is renamed to a UUID-named directory on success. Each chunk is bound by GCM
 * associated data to the full metadata and its chunk index, under one random key held in encrypted
 * preferences. Listing, reading and removal all recheck the caller's scope and require the on-disk
 * metadata to match before they touch a payload.
 */
package com.pritabex.app.data.repository

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.auth.EncryptedSessionStore
import com.google.gson.Gson
import app.data.support.ClipboardSupport
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.UUID
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Holds encrypted share imports under one directory; every public entry point first derives the
 * current account scope, so each one fails while user or device id is missing.
 */
class SecureShareImportStore(
    context: Context,
    val tokenStore: EncryptedSessionStore
) {
    val appContext = context.applicationContext
    /**
     * Lives under noBackupFilesDir, so imported payloads stay out of Android auto backup.
     */
    val importDir = File(appContext.noBackupFilesDir, "secure-share-imports")
    /**
     * Serialises the check-then-create of the import key so concurrent callers cannot generate two
     * different keys.
     */
    val lock = Any()
    // The import key is kept under the master key (CaseFunction0 case 11), opened once per store.
    // SIV gives deterministic key names so lookups still match, and GCM protects the values.
    val prefs by lazy {
        val masterKey = MasterKey.Builder(appContext).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        EncryptedSharedPreferences.create(
            appContext,
            "pritabex_secure_share_import_key_v1",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
    val gson = Gson()
    /**
     * One shared generator supplies both per-chunk IVs and the import key.
     */
    val secureRandom = SecureRandom()

    fun currentAccountScope(): ImportScope {
        val userId = tokenStore.userId?.trim().orEmpty()
        val deviceId = tokenStore.getDeviceId()?.trim().orEmpty()
        // Both ids must be non-blank after trimming, or an IllegalArgumentException is thrown.
        require(userId.isNotEmpty() && deviceId.isNotEmpty()) { "PritaBex account is not ready" }
        // The epoch is read under the token store's own lock and floored at 1, so a zero or
        // negative epoch becomes generation 1.
        val generation = synchronized(tokenStore.lock) { tokenStore.sessionEpoch }.coerceAtLeast(1L)
        return ImportScope("$userId|$deviceId", generation)
    }

    fun storeImport(
        openSource: () -> InputStream?,
        kind: ClipboardItemType,
        displayName: String?
    ): SecureShareImportMetadata {
        val scope = currentAccountScope()
        // The first pass only hashes and counts bytes; the stream is closed before the second open
        // below.
        val digest = openSource().use { closeable ->
            val stream = closeable ?: throw IllegalArgumentException("The shared item cannot be opened")
            digestStream(stream)
        }
        val now = System.currentTimeMillis()
        val metadataWithoutChunks = SecureShareImportMetadata(
            importId = UUID.randomUUID().toString().lowercase(Locale.ROOT),
            scopeId = scope.scopeId,
            generation = scope.generation,
            createdAtUnixMs = now,
            expiresAtUnixMs = now + 10 * 60_000L,
            kind = kind,
            fileName = displayName?.takeIf { kind == ClipboardItemType.File },
            payloadLength = digest.length,
            payloadSha256 = digest.hash,
            chunkCount = ((digest.length + PLAINTEXT_CHUNK_SIZE - 1) / PLAINTEXT_CHUNK_SIZE).toInt()
        )
        metadataWithoutChunks.checkValidAt(now, scope.generation, scope.scopeId)

        importDir.mkdirs()
        val staging = File(importDir, ".pending-${UUID.randomUUID()}")
        // The staging name is random, and mkdirs returning false (already present or not
        // creatable) aborts the import.
        require(staging.mkdirs())
        var committed = false
        try {
            val payloadFile = File(staging, "payload")
            val expectedLength = digest.length
            val expectedChunks = metadataWithoutChunks.chunkCount
            openSource().use { closeable ->
                val stream = closeable ?: throw IllegalArgumentException("The shared item cannot be opened")
                BufferedOutputStream(FileOutputStream(payloadFile)).use { output ->
                    DataOutputStream(output).use { chunkOutput ->
                        val buffer = ByteArray(PLAINTEXT_CHUNK_SIZE)
                        var total = 0L
                        var index = 0
                        // Each pass fills the buffer completely before encrypting, so every chunk
                        // except the last holds exactly PLAINTEXT_CHUNK_SIZE bytes, matching the
                        // chunkCount arithmetic.
                        while (true) {
                            var bytes = 0
                            while (bytes < buffer.size) {
                                val read = stream.read(buffer, bytes, buffer.size - bytes)
                                if (read < 0) break
                                // A zero-length read is retried rather than treated as end of
                                // stream.
                                if (read == 0) continue
                                bytes += read
                            }
                            if (bytes == 0) break
                            val encryptedChunk = encryptChunk(
                                plaintext = buffer.copyOf(bytes),
                                metadata = metadataWithoutChunks,
                                chunkIndex = index,
                                importKey = getOrCreateImportKey()
                            )
                            // Each chunk is stored as: ciphertext length, IV, ciphertext.
                            chunkOutput.writeInt(encryptedChunk.tag.size)
                            chunkOutput.write(encryptedChunk.iv)
                            chunkOutput.write(encryptedChunk.tag)
                            total += bytes
                            index++
                        }
                        // The second read must yield the same length and chunk count as the
                        // hashing pass, otherwise the staging directory is discarded.
                        require(total == expectedLength && index == expectedChunks)
                    }
                }
            }
            File(staging, "metadata.json").writeText(gson.toJson(metadataWithoutChunks), Charsets.UTF_8)
            val target = importDirFor(metadataWithoutChunks.importId)
            // The rename is the commit point: listings skip ".pending-" names, so a directory only
            // becomes visible once it holds both payload and metadata.
            require(staging.renameTo(target))
            committed = true
            return metadataWithoutChunks
        } finally {
            // Any exception before the commit flag is set removes the partial staging directory.
            if (!committed) staging.deleteRecursively()
        }
    }

    fun importFromUri(resolver: ContentResolver, uri: Uri): SecureShareImportMetadata {
        require(uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true))
        val mimeType = resolver.getType(uri)
        // A missing MIME type, or any non-image type, is stored as a File.
        val kind = if (mimeType != null && mimeType.startsWith("image/")) {
            ClipboardItemType.Image
        } else {
            ClipboardItemType.File
        }
        val displayName = if (kind == ClipboardItemType.File) {
            // Falls back from the provider's display name to the last path segment, then to a
            // fixed name.
            val rawName = queryDisplayName(resolver, uri) ?: uri.lastPathSegment ?: "shared_file"
            ClipboardSupport.sanitizeFileName(rawName)
        } else {
            "Shared image"
        }
        return storeImport({ resolver.openInputStream(uri) }, kind, displayName)
    }

    fun importAsFile(resolver: ContentResolver, uri: Uri): SecureShareImportMetadata {
        require(uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true))
        val rawName = queryDisplayName(resolver, uri) ?: uri.lastPathSegment ?: "shared_file"
        return storeImport(
            { resolver.openInputStream(uri) },
            ClipboardItemType.File,
            ClipboardSupport.sanitizeFileName(rawName)
        )
    }

    fun listAllMetadata(): List<SecureShareImportMetadata> {
        val scope = currentAccountScope()
        val now = System.currentTimeMillis()
        return (importDir.listFiles() ?: emptyArray()).asSequence()
            // A staging directory (.pending-<uuid>) is an import not yet committed.
            .filter { it.isDirectory && !it.name.startsWith(".pending-") }
            .mapNotNull { dir -> readMetadataOrNull(dir)?.takeIf { runCatching { it.checkValidAt(now, scope.generation, scope.scopeId) }.isSuccess } }
            .filter { ClipboardSupport.isUuid(it.importId) }
            .sortedByDescending { it.createdAtUnixMs }
            .toList()
    }

    fun findImportsByIds(importIds: Collection<String>): List<SecureShareImportMetadata> {
        val wanted = importIds.filter(ClipboardSupport::isUuid).toSet()
        // If no id is a valid UUID, the list is empty and the directory is never scanned.
        if (wanted.isEmpty()) return emptyList()
        return listAllMetadata().filter { it.importId in wanted }
    }

    /// Reads the whole payload of an import previously created by [storeImport].
    fun readPayload(metadata: SecureShareImportMetadata): ByteArray {
        // Whole-payload reads are limited to text or image imports of at most 4 MiB; files must be
        // streamed.
        require(metadata.kind != ClipboardItemType.File)
        require(metadata.payloadLength <= MAX_TEXT_OR_IMAGE_BYTES)
        return openPayloadStream(metadata).use { it.readBytes() }
    }

    /// Opens the stored payload of an import for streaming.
    fun openPayloadStream(metadata: SecureShareImportMetadata): PayloadStream {
        val scope = currentAccountScope()
        metadata.checkValidAt(System.currentTimeMillis(), scope.generation, scope.scopeId)
        val directory = importDirFor(metadata.importId)
        // The caller's metadata must equal what is stored on disk, so a forged or altered copy
        // cannot open another import's payload.
        require(readMetadata(directory) == metadata)
        val input = BufferedInputStream(File(directory, "payload").inputStream())
        return PayloadStream(this, input, metadata, getOrCreateImportKey())
    }

    fun removeExistingImport(metadata: SecureShareImportMetadata) {
        val scope = currentAccountScope()
        metadata.validate(scope.scopeId, scope.generation)
        val directory = importDirFor(metadata.importId)
        // A missing directory is not an error; an existing one must hold matching metadata before
        // deletion, and a failed delete throws.
        if (directory.exists()) {
            require(readMetadata(directory) == metadata)
            require(directory.deleteRecursively())
        }
    }

    fun encryptChunk(
        plaintext: ByteArray,
        metadata: SecureShareImportMetadata,
        chunkIndex: Int,
        importKey: ByteArray
    ): EncryptedChunk {
        // A fresh random 12-byte IV per chunk keeps key and IV pairs from repeating across chunks
        // and imports.
        val iv = ByteArray(IV_BYTES)
        secureRandom.nextBytes(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(importKey, "AES"),
            GCMParameterSpec(TAG_BYTES * 8, iv)
        )
        cipher.updateAAD(buildAuthenticatedData(metadata, chunkIndex))
        // doFinal returns the ciphertext with the 16-byte GCM tag appended, so it is 16 bytes
        // longer than the plaintext.
        val encrypted = cipher.doFinal(plaintext)
        return EncryptedChunk(iv, encrypted)
    }

    // Binds each chunk to the import's metadata and to its position in the payload.
    fun buildAuthenticatedData(metadata: SecureShareImportMetadata, chunkIndex: Int): ByteArray {
        // Strings carry a length prefix so adjacent fields cannot run together; a null file name
        // is written as length 0.
        val output = ByteArrayOutputStream()
        DataOutputStream(output).use { stream ->
            stream.write("pritabex-share-import-v1".toByteArray(Charsets.UTF_8))
            stream.writeLengthPrefixedString(metadata.scopeId)
            stream.writeLong(metadata.generation)
            stream.writeLengthPrefixedString(metadata.importId)
            stream.writeLengthPrefixedString(metadata.kind.name)
            stream.writeLengthPrefixedString(metadata.fileName.orEmpty())
            stream.writeLong(metadata.createdAtUnixMs)
            stream.writeLong(metadata.expiresAtUnixMs)
            stream.writeLong(metadata.payloadLength)
            stream.writeLengthPrefixedString(metadata.payloadSha256)
            // The chunk size is part of the authenticated data, so payloads written with a
            // different chunk size fail authentication.
            stream.writeInt(PLAINTEXT_CHUNK_SIZE)
            stream.writeInt(metadata.chunkCount)
            // Including the index means reordering or swapping chunks makes GCM decryption fail.
            stream.writeInt(chunkIndex)
        }
        return output.toByteArray()
    }

    fun getOrCreateImportKey(): ByteArray {
        return synchronized(lock) {
            // A stored key that does not decode to exactly 32 bytes throws instead of being
            // replaced.
            prefs.getString(KEY_IMPORT_KEY, null)?.let {
                val decoded = Base64.getDecoder().decode(it)
                require(decoded.size == KEY_BYTES)
                // This returns from getOrCreateImportKey itself, skipping key generation.
                return decoded
            }
            val key = ByteArray(KEY_BYTES)
            secureRandom.nextBytes(key)
            // commit writes synchronously, and a false result aborts instead of handing out a key
            // that was never saved.
            check(prefs.edit().putString(KEY_IMPORT_KEY, Base64.getEncoder().encodeToString(key)).commit())
            key
        }
    }

    fun importDirFor(importId: String): File {
        // Only UUID-shaped ids are accepted, and the canonical parent must be importDir itself,
        // which keeps lookups inside the import directory.
        require(ClipboardSupport.isUuid(importId))
        return File(importDir, importId).also {
            require(it.parentFile?.canonicalFile == importDir.canonicalFile)
        }
    }

    fun readMetadata(directory: File): SecureShareImportMetadata {
        require(directory.isDirectory)
        return gson.fromJson(File(directory, "metadata.json").readText(Charsets.UTF_8), SecureShareImportMetadata::class.java)
    }

    fun readMetadataOrNull(directory: File): SecureShareImportMetadata? =
        runCatching { readMetadata(directory) }.getOrNull()

    fun queryDisplayName(resolver: ContentResolver, uri: Uri): String? {
        // Any provider failure, an empty cursor or a missing display-name column yields null.
        return runCatching {
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
            }
        }.getOrNull()
    }

    companion object {
        const val KEY_IMPORT_KEY = "import_key"
        /**
         * 1 MiB of plaintext per chunk.
         */
        const val PLAINTEXT_CHUNK_SIZE = 1_048_576
        const val IV_BYTES = 12
        const val TAG_BYTES = 16
        const val KEY_BYTES = 32
        /**
         * Imports are capped at 1 GiB; text and image reads are capped at 4 MiB.
         */
        const val MAX_IMPORT_BYTES = 1_073_741_824L
        const val MAX_TEXT_OR_IMAGE_BYTES = 4_194_304L

        fun digestStream(stream: InputStream): DigestResult {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(PLAINTEXT_CHUNK_SIZE)
            var length = 0L
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                length += read
                // The limit is checked as bytes arrive, so an oversized source is rejected before
                // it is fully read.
                require(length <= MAX_IMPORT_BYTES)
                digest.update(buffer, 0, read)
            }
            // An empty source is rejected.
            require(length > 0)
            // The hash becomes 64 lowercase hex characters, two per digest byte.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            return DigestResult(hash, length)
        }

        fun DataOutputStream.writeLengthPrefixedString(value: String) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            // The byte count, not the character count, goes into a 4-byte big-endian prefix ahead
            // of the UTF-8 bytes.
            writeInt(bytes.size)
            write(bytes)
        }
    }

    /** A share batch task's payload (TaskAction case 28): the stored import opened for streaming. */
    fun importShare(metadata: SecureShareImportMetadata): PayloadStream = openPayloadStream(metadata)
}
