/*
 * Uploads one share-link chunk as an octet-stream body together with the Base64 SHA-256 digest of
 * its bytes, validating the session before and after the request.
 */
package com.pritabex.app.data.repository

import app.auth.Account
import app.trust.ManualTransferCrypto
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

internal class ShareLinkChunkUploader(
        private val repository: ShareLinkRepository,
        private val session: Account,
        private val uploadId: String,
        private val index: Int,
        private val bytes: ByteArray,
    ) {
        suspend operator fun invoke(): Response<Unit> {
            repository.validateSession(session)
            val response =
                repository.api.uploadShareLinkChunk(
                    uploadId,
                    index,
                    bytes.toRequestBody("application/octet-stream".toMediaType()),
                    ManualTransferCrypto.base64(MessageDigest.getInstance("SHA-256").digest(bytes)),
                    session,
                )
            // The second validation covers a session change during the upload. A non-success
            // Retrofit Response is returned to the caller unchanged.
            repository.validateSession(session)
            return response
        }
    }
