package mapping

import app.trust.ManualTransferCrypto
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardKeySetResponse

/**
 * The relay's key set as a validated public key set: two 65-byte P-256 points and a 64-byte
 * signature, Base64 on the wire, checked against the relay origin, the ids and the self-signature.
 */
fun ContactClipboardKeySetResponse.toPublicKeySet(): ContactClipboardPublicKeySet =
    ContactClipboardPublicKeySet(
        relayDomain = relayDomain,
        participantId = participantId,
        keySetId = keySetId,
        receivePublicKey = ManualTransferCrypto.decodeFixed(65, receivePublicKey),
        signingPublicKey = ManualTransferCrypto.decodeFixed(65, signingPublicKey),
        selfSignature = ManualTransferCrypto.decodeFixed(64, selfSignature),
    ).also { it.validate() }
