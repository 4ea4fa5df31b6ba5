/*
 * Seals a copied clipboard bundle for a trusted contact and uploads it to the relay. The result is
 * either a send receipt or a FailureResult with a reason and a retry flag. invoke checks that the
 * active identity is still the expected session, then syncs the local key set and loads the
 * contact's trust snapshot. It then builds a one-hour header, seals the bundle and posts JSON
 * metadata plus the ciphertext as a multipart request. The sealed envelope is kept in
 * clipboardOffer, and handleResponse reads it to put its digest on the receipt.
 */
package com.pritabex.app.data.repository

import app.auth.ClipMismatchException
import app.auth.Account
import app.clipboard.crypto.sealContactOffer
import app.trust.ApprovalCrypto
import app.trust.ClipboardHeader
import app.trust.ClipboardSnapshot
import app.trust.SealedEnvelope
import com.pritabex.app.data.model.ContactClipboardOfferResponse
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException

internal class CreateContactClipboardOfferSuspend(
    private val repository: ContactClipboardRepository,
    private val expectedSession: Account,
    private val contactId: String,
    private val keyParams: ClipboardSnapshot
) {
    /**
     * Assigned in invoke before any upload; handleResponse dereferences it with !!, so it must
     * only run after sealing has succeeded.
     */
    private var clipboardOffer: SealedEnvelope? = null

    suspend operator fun invoke(): ContactClipboardSecurityOperation {
        // A missing identity and a switched identity both fail as non-retryable before any key
        // work starts.
        val session = repository.tokenStore.currentIdentity()
            ?: return FailureResult("session_unavailable", false)
        if (session != expectedSession) return FailureResult("session_changed", false)
        try {
            val material = repository.security.syncOwnKeySet()
            if (material is FailureResult) return material
            // allowRepair = false makes a trust problem fail here rather than be repaired; if the
            // success value is not a snapshot, the cast throws and the outer catch reports
            // invalid_clipboard.
            val snapshot = when (val result = repository.ensureTrusted(contactId, allowRepair = false)) {
                is FailureResult -> return result
                is ServiceSuccess<*> -> result.value as ContactClipboardSecuritySnapshot
            }
            // Re-checks the session after the suspending sync and trust calls, before any key
            // material is used.
            repository.tokenStore.requireIdentity(session)
            val identity = snapshot.scope
            val local = snapshot.localKeySet ?: return FailureResult("local_key_unavailable", false)
            val remote = snapshot.remoteKeySet ?: return FailureResult("contact_keyset_missing", false)
            val now = System.currentTimeMillis()
            val requestId = UUID.randomUUID().toString()
            // The bundle copy is zeroed in the finally block whether sealing returns or throws, so
            // the plaintext bytes do not outlive this step.
            val copiedBundle = keyParams.copyBundleBytes()
            clipboardOffer = try {
                // format is 2 when the snapshot has rich text, otherwise 1; addExact throws on
                // overflow instead of wrapping, and the outer catch maps that to invalid_clipboard
                // (e.g. now = 1000 gives expiresAt = 3601000).
                val header = ClipboardHeader(
                    relayDomain = identity.relayDomain,
                    offerId = requestId,
                    senderParticipantId = identity.localParticipantId,
                    recipientParticipantId = identity.remoteParticipantId,
                    senderKeySetHash = local.publicKeySet.hash(),
                    recipientKeySetHash = remote.hash(),
                    createdAt = now,
                    // The offer expires one hour after creation.
                    expiresAt = Math.addExact(now, 3600000L),
                    format = if (keyParams.hasRichText()) 2 else 1,
                    bundleLength = copiedBundle.size
                )
                sealContactOffer(header, copiedBundle, local, remote)
            } finally {
                copiedBundle.fill(0)
            }
            // Metadata travels as a JSON body while the ciphertext goes as a separate octet-stream
            // part named payload.
            val body = repository.gson.toJson(clipboardOffer!!.toJsonSource())
                .toRequestBody("application/json".toMediaType())
            val part = MultipartBody.Part.createFormData(
                "payload",
                "payload",
                clipboardOffer!!.contentCiphertext.toRequestBody("application/octet-stream".toMediaType()),
            )
            // Cancellation is rethrown so coroutine cancellation propagates; any other transport
            // error becomes a retryable network_unavailable.
            val response = try {
                repository.api.createContactClipboardOffer(body, part)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                return FailureResult("network_unavailable", true)
            }
            return handleResponse<ContactClipboardOfferResponse>(session, response)
        } catch (e: ClipMismatchException) {
            return FailureResult("session_changed")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return FailureResult("invalid_clipboard")
        }
    }

    private fun <T> handleResponse(session: Account, response: Response<T>): ContactClipboardSecurityOperation {
        // The identity is checked again after the upload, so a session switch during the request
        // is not reported as success.
        repository.tokenStore.requireIdentity(session)
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // The receipt digest uses the same unpadded URL-safe Base64 as the envelopeDigest
            // field sent in the JSON.
            val encoder = Base64.getUrlEncoder().withoutPadding()
            return ServiceSuccess(
                ContactClipboardSendReceipt(
                    body as ContactClipboardOfferResponse,
                    encoder.encodeToString(clipboardOffer!!.digest())
                )
            )
        }
        // A failure is retryable only when the HTTP status is in RETRYABLE_STATUS_CODES.
        return FailureResult(
            repository.errorReason(response),
            response.code() in ContactClipboardRepository.RETRYABLE_STATUS_CODES
        )
    }
}

/** The envelope digest: SHA-256 over the signed payload followed by the sender signature. */
internal fun SealedEnvelope.digest(): ByteArray = ApprovalCrypto.sha256(signedPayload() + senderSignature)

/** The offer fields the relay stores beside the sealed content (Base64 without padding). */
private fun SealedEnvelope.toJsonSource(): Map<String, Any> {
    // contentDigest and ciphertextLength describe the ciphertext sent in the separate payload
    // part, whose raw bytes are not included in this map.
    val encoder = Base64.getUrlEncoder().withoutPadding()
    return mapOf(
        "offerId" to header.offerId,
        "relayDomain" to header.relayDomain,
        "senderParticipantId" to header.senderParticipantId,
        "recipientParticipantId" to header.recipientParticipantId,
        "envelopeDigest" to encoder.encodeToString(digest()),
        "senderKeySetHash" to encoder.encodeToString(header.senderKeySetHash),
        "recipientKeySetHash" to encoder.encodeToString(header.recipientKeySetHash),
        "createdAtUnixMs" to header.createdAt,
        "expiresAtUnixMs" to header.expiresAt,
        "format" to header.format,
        "bundleLength" to header.bundleLength,
        "ephemeralPublicKey" to encoder.encodeToString(ephemeralPublicKey),
        "contentNonce" to encoder.encodeToString(contentNonce),
        "contentDigest" to encoder.encodeToString(ApprovalCrypto.sha256(contentCiphertext)),
        "wrapNonce" to encoder.encodeToString(wrapNonce),
        "wrappedKey" to encoder.encodeToString(wrappedKey),
        "senderSignature" to encoder.encodeToString(senderSignature),
        "ciphertextLength" to contentCiphertext.size.toLong(),
    )
}
