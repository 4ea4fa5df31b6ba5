/*
 * Proof that the signing-in device holds the private half of the key it registers: an ECDSA
 * signature over the server origin and the device id, sent with the e-mail verify request.
 */
package app.auth

import app.trust.ApprovalCrypto
import com.google.gson.Gson
import com.pritabex.app.data.api.PritaBexApi
import java.security.Signature
import java.util.Base64

internal object DeviceKeyProofs {
    fun createProof(api: PritaBexApi, serverUrl: String, deviceId: String, keyPair: Pair<String, String>): String {
        val data = ApprovalCrypto.transcript(
            "pritabex-device-key-proof-v1",
            ApprovalCrypto.encodeString(ApprovalCrypto.canonicalOrigin(serverUrl)),
            ApprovalCrypto.encodeString(deviceId),
        )
        val privateKey = ApprovalCrypto.privateKeyFromPkcs8(Base64.getDecoder().decode(keyPair.second))
        val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(privateKey); update(data) }.sign()
        return Gson().toJson(mapOf("publicKey" to keyPair.first, "signature" to Base64.getEncoder().encodeToString(signature)))
    }
}
