package mapping

import app.trust.ApprovalCrypto
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse

/**
 * The relay's key set as a validated public key set: two 65-byte P-256 points and a 64-byte
 * signature, unpadded URL-safe Base64 on the wire (as the key set is published), checked against the relay origin, the ids and the self-signature.
 */
fun ContactClipboardKeySetResponse.toPublicKeySet(): ContactClipboardPublicKeySet =
    ContactClipboardPublicKeySet(
        relayDomain = relayDomain,
        participantId = participantId,
        keySetId = keySetId,
        receivePublicKey = ApprovalCrypto.decodeBase64Exact(65, receivePublicKey),
        signingPublicKey = ApprovalCrypto.decodeBase64Exact(65, signingPublicKey),
        selfSignature = ApprovalCrypto.decodeBase64Exact(64, selfSignature),
    ).also { it.validate() }
