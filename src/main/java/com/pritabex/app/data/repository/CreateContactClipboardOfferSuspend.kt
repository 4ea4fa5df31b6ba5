package com.pritabex.app.data.repository

import app.auth.ClipMismatchException
import app.auth.Account
import clipboard.ClipboardCodec
import clipboard.ClipboardKeyParams
import clipboard.ClipboardOffer
import clipboard.ClipboardOfferRequest
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import crypto.ClipboardCrypto
import mapping.toJsonSource
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException

private class CreateContactClipboardOfferSuspend(
    private val repository: ContactClipboardRepository,
    private val expectedSession: Account,
    private val contactId: String,
    private val keyParams: ClipboardKeyParams
) {
    /**
     * Set once sealing succeeds; handleResponse reads its envelope for the receipt digest, so it
     * must be set before any response is handled.
     */
    private var clipboardOffer: ClipboardOffer? = null

    suspend operator fun invoke(): ContactClipboardSecurityOperation {
        val session = repository.tokenStore.currentIdentity()
            ?: return ContactClipboardFailure("session_unavailable", false)
        // A session other than the expected one aborts before any key material is loaded.
        if (session != expectedSession) return ContactClipboardFailure("session_changed", false)
        try {
            val material = repository.security.loadContactKeySet()
            if (material is ClipboardState) return repository.failureOf(material.status, material.repair)
            val snapshot = when (val result = repository.fetchSnapshot(contactId, allowRetry = false)) {
                is ClipboardState -> return repository.failureOf(result.status, result.repair)
                is ClipboardSuccess -> result.state
            }
            repository.tokenStore.requireIdentity(session)
            val identity = snapshot.identity
            val local = snapshot.localKeySet ?: return ContactClipboardFailure("local_key_unavailable", false)
            val remote = snapshot.remoteKeySet ?: return ContactClipboardFailure("contact_keyset_missing", false)
            val now = System.currentTimeMillis()
            val requestId = UUID.randomUUID().toString()
            // Math.addExact throws on overflow, which lands in the generic catch as
            // "invalid_clipboard".
            val header = ClipboardOfferRequest(
                accountId = identity.accountId,
                requestId = requestId,
                deviceId = identity.deviceId,
                scope = identity.scope,
                localKeySetHash = local.publicKeySet.hash(),
                remoteKeySetHash = remote.hash(),
                createdAtMs = now,
                // The offer expires one hour after creation.
                expiresAtMs = Math.addExact(now, 3600000L),
                payloadKind = if (keyParams.isEnabled()) 2 else 1,
                keyBundleLength = keyParams.payload.size
            )
            // The bundle is sealed from a copy, and the finally block zeroes that copy even when
            // sealing throws, so no plaintext key bytes remain in it afterwards.
            val copiedBundle = keyParams.copyBundleBytes()
            clipboardOffer = try {
                ClipboardCrypto.sealContactOffer(header, copiedBundle, local, remote)
            } finally {
                copiedBundle.fill(0)
            }
            val body = repository.gson.toJson(clipboardOffer!!.toJsonSource())
                .toRequestBody("application/json".toMediaType())
            val part = clipboardPayloadPart(clipboardOffer!!.payload)
            val response = try {
                repository.api.createContactClipboardOffer(body, part)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return repository.failureOf("network_unavailable", true)
            }
            return handleResponse<ContactClipboardOfferResponse>(session, response)
        } catch (e: ClipMismatchException) {
            return repository.errorFailureOf("session_changed")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return repository.errorFailureOf("invalid_clipboard")
        }
    }

    private fun <T> handleResponse(session: Account, response: Response<T>): ContactClipboardSecurityOperation {
        repository.tokenStore.requireIdentity(session)
        val body = response.body()
        if (response.isSuccessful && body != null) {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            return ContactClipboardSuccess(
                ContactClipboardSendReceipt(
                    body as ContactClipboardOfferResponse,
                    encoder.encodeToString(ClipboardCodec.digest(clipboardOffer!!.envelope))
                )
            )
        }
        // Retryable only when the HTTP status is listed in RETRYABLE_STATUS_CODES.
        return ContactClipboardFailure(
            ContactClipboardRepository.errorReason(response),
            response.code() in ContactClipboardRepository.RETRYABLE_STATUS_CODES
        )
    }
}
