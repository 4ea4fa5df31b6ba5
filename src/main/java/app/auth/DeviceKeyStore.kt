/*
 * Keeps one EC secp256r1 device key pair as Base64 strings in a lazily opened preference store.
 * getOrCreateKeyPair and getStoredPublicKey return the stored pair, or generate and save a new one
 * when none is stored. loadVerifiedKeyPair only reads the store. It returns the pair after signing
 * and verifying a fixed challenge, which proves the private key matches the public key. Failures
 * to open or read the store are reported once through SecureStore and rethrown, while unusable
 * stored data gives null.
 */
package app.auth

import android.content.Context
import app.trust.ApprovalCrypto
import app.trust.deviceKeyPreferences
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

class DeviceKeyStore(context: Context) {
    /**
     * The store opens on first use, so building the class never touches storage, and an open
     * failure surfaces in whichever method first reads value.
     */
    private val prefs = lazy { deviceKeyPreferences(context) }

    fun getOrCreateKeyPair(): Pair<String, String> {
        val algorithm = "EC"
        val curve = "secp256r1"
        val privateKeyName = "device_ec_private"
        val publicKeyName = "device_ec_public"
        val storedPublicKey = prefs.value.getString(publicKeyName, null)
        val storedPrivateKey = prefs.value.getString(privateKeyName, null)
        // Both entries must be present and non-blank; if either is missing, a freshly generated
        // pair overwrites both.
        if (storedPublicKey != null && storedPublicKey.isNotBlank() && storedPrivateKey != null && storedPrivateKey.isNotBlank()) {
            return storedPublicKey to storedPrivateKey
        }
        val keyPair = KeyPairGenerator.getInstance(algorithm).apply { initialize(ECGenParameterSpec(curve)) }.generateKeyPair()
        // The encoded forms are the standard Java encodings: X.509 SubjectPublicKeyInfo for the
        // public key and PKCS#8 for the private key, which loadVerifiedKeyPair parses back.
        val encodedPublicKey = Base64.getEncoder().encodeToString(keyPair.public.encoded)
        val encodedPrivateKey = Base64.getEncoder().encodeToString(keyPair.private.encoded)
        prefs.value.edit().putString(publicKeyName, encodedPublicKey).putString(privateKeyName, encodedPrivateKey).apply()
        return encodedPublicKey to encodedPrivateKey
    }

    fun loadVerifiedKeyPair(): Pair<String, String>? {
        val secureStore = try {
            prefs.value
        } catch (error: Throwable) {
            SecureStore.reportWarmFailure("device-key", error)
            throw IllegalStateException("Device key store unavailable", error)
        }
        val pair = try {
            val privateKeyName = "device_ec_private"
            val publicKeyName = "device_ec_public"
            // A missing entry returns null from the whole method, not just from the try block;
            // only thrown errors reach the catch.
            val publicState = secureStore.getString(publicKeyName, null) ?: return null
            val privateState = secureStore.getString(privateKeyName, null) ?: return null
            publicState to privateState
        } catch (error: Throwable) {
            SecureStore.reportWarmFailure("device-key", error)
            throw IllegalStateException("Device key store unavailable", error)
        }
        val signatureAlgorithm = "SHA256withECDSA"
        val bindingDomain = "pritabex-existing-device-key-binding-v1"
        val encodedPublicKey = pair.first
        val encodedPrivateKey = pair.second
        // Any Base64, key-parsing or signature failure, including a false result in the check
        // below, becomes null instead of an exception.
        return runCatching {
            val publicKeyBytes = Base64.getDecoder().decode(encodedPublicKey)
            val publicKey = ApprovalCrypto.publicKeyFromSpki(publicKeyBytes)
            val privateKeyBytes = Base64.getDecoder().decode(encodedPrivateKey)
            try {
                val privateKey = ApprovalCrypto.privateKeyFromPkcs8(privateKeyBytes)
                val challenge = bindingDomain.toByteArray(Charsets.UTF_8)
                val signature = Signature.getInstance(signatureAlgorithm).apply {
                    initSign(privateKey)
                    update(challenge)
                }.sign()
                check(
                    Signature.getInstance(signatureAlgorithm).apply {
                        initVerify(publicKey)
                        update(challenge)
                    }.verify(signature),
                )
            } finally {
                // Wipe the decoded private key material.
                privateKeyBytes.fill(0)
            }
            encodedPublicKey to encodedPrivateKey
        }.getOrNull()
    }

    fun getStoredPublicKey(): String = getOrCreateKeyPair().first
}
