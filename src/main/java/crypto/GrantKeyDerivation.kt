package crypto

import app.trust.ApprovalCrypto
import app.trust.ContactKeyCustody
import app.trust.CustodyState
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import java.security.PrivateKey
import java.util.UUID

/** The state of the file-key vault after a save ([CustodyState]: only `Ready` means the keys were kept). */
typealias VaultStatus = CustodyState

/**
 * An approved device grant as the joined device opens it ([ContactKeyCustody]): [derive] checks that
 * it was made for this device's join request, key and the account's current key set, then
 * [openLocalKeySet] opens the account's contact keys with the code the user compared.
 */
class GrantKeyDerivation(grant: ContactClipboardDeviceGrantResponse) {
    private val wire = grant
    private val custody = ContactKeyCustody(grant)
    private var derived = false

    /** The grant's digest, binding relay, owner, request and both devices' public keys. */
    val digest: ByteArray get() = custody.grantDigest.copyOf()

    /** What the user's security code is made from ([KeyCodec.fingerprint]): the digest over both devices' public keys. */
    val publicKey: ByteArray get() = custody.grantDigest.copyOf()

    /**
     * Checks the grant: it answers [requestId], is sealed by the key set of [participantId] for
     * [deviceId] with [devicePublicKey], under [keySet] at [grantEpoch]. The relay names the grant's
     * owner by participant only, so [userId] is not in it.
     */
    fun derive(
        requestId: String,
        participantId: String,
        deviceId: String,
        @Suppress("UNUSED_PARAMETER") userId: String,
        devicePublicKey: ByteArray,
        keySet: ContactClipboardPublicKeySet,
        grantEpoch: Long,
    ) {
        require(wire.joinRequestId == requestId && UUID.fromString(wire.ownerParticipantId).toString() == participantId)
        require(keySet.participantId == participantId && keySet.relayDomain == wire.relayDomain)
        custody.validateGrant(wire.relayDomain, participantId, requestId, deviceId, devicePublicKey, keySet, grantEpoch)
        derived = true
    }

    /** The account's contact keys opened with this device's [privateKey]; [comparedCode] must be the grant's code. */
    fun openLocalKeySet(keySet: ContactClipboardPublicKeySet, privateKey: PrivateKey, comparedCode: String): ContactClipboardLocalKeySet {
        check(derived)
        return custody.unlockLocalKeySet(keySet, privateKey, comparedCode)
    }
}

/** The key encodings the file-key confirmation uses ([ApprovalCrypto]). */
object KeyCodec {
    /** The security code the user compares for [value]. */
    fun fingerprint(value: ByteArray): String = ApprovalCrypto.securityCode(value)

    /** A PKCS#8-encoded private key. */
    fun privateKey(pkcs8: ByteArray): PrivateKey = ApprovalCrypto.privateKeyFromPkcs8(pkcs8)
}
