/*
 * Each record is built with an empty signature and then copied with the signature filled in. So
 * signingBytes is always read while the signature field is still blank. The sign helper signs with
 * the local key set and stores base64. The pair helper gives a device certificate and an account
 * capability the same root fields and validity window. The two support records then tie the legacy
 * and extended pairs to one profile.
 */
package registration

import app.trust.ApprovalCrypto
import app.trust.ManualTransferCrypto
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ManualTransferAccountCapability
import com.pritabex.app.data.clipboard.ManualTransferAccountLifetimeSupport
import com.pritabex.app.data.clipboard.ManualTransferDeviceCertificate
import com.pritabex.app.data.clipboard.ManualTransferE2eRegistration
import com.pritabex.app.data.clipboard.ManualTransferE2eState
import com.pritabex.app.data.clipboard.ManualTransferExtendedRegistration
import com.pritabex.app.data.clipboard.ManualTransferLifetimeSupport

/** The signed records with which this device registers for manual E2E transfers. */
object ManualTransferRegistrations {
    /**
     * This is the profile value written into both support records.
     */
    private const val PROFILE = "manual-v1-lifetime-30d7d-v1"

    /**
     * Signs, with the account's signing key, this device's certificate and the account capability
     * twice (a legacy pair valid 7 days, an extended pair valid 30 days, both issued [now]), and
     * the two lifetime-support records that bind the pairs to the relay's root and this device key.
     */
    fun build(
        local: ContactClipboardLocalKeySet,
        userId: String,
        state: ManualTransferE2eState,
        now: Long,
    ): ManualTransferExtendedRegistration {
        val root = state.root
        val relay = state.relay
        fun sign(bytes: ByteArray) = ManualTransferCrypto.base64(local.sign(bytes))
        fun pair(lifetime: Long): ManualTransferE2eRegistration {
            val device = ManualTransferDeviceCertificate(
                relay, root.participantId, state.deviceId, state.devicePublicKey, root.keySetId, root.keySetHash,
                root.epoch, state.deviceKeyRevision, now, now + lifetime, "",
            ).let { it.copy(signature = sign(it.signingBytes())) }
            val account = ManualTransferAccountCapability(
                relay, root.participantId, root.keySetId, root.keySetHash, root.epoch, now, now + lifetime, "",
            ).let { it.copy(signature = sign(it.signingBytes())) }
            return ManualTransferE2eRegistration(device, account)
        }
        // 604_800 and 2_592_000 are 7 and 30 days in seconds, so now is in seconds. For example,
        // now = 1_000 expires at 605_800 and 2_593_000.
        val legacy = pair(604_800L)
        val extended = pair(2_592_000L)
        // The device public key is decoded as a fixed 65-byte value, SHA-256 hashed, and
        // hex-encoded.
        val devicePublicHash = ManualTransferCrypto.hex(ApprovalCrypto.sha256(ManualTransferCrypto.decodeFixed(65, state.devicePublicKey)))
        // Version 1 binds the user, the device and its key revision, and pair keys from both
        // pairs.
        val support = ManualTransferLifetimeSupport(
            1, PROFILE, relay, userId, root.participantId, root.keySetId, root.keySetHash, root.epoch, state.deviceId,
            devicePublicHash, state.deviceKeyRevision, ManualTransferCrypto.lifetimePairKey(legacy),
            ManualTransferCrypto.lifetimePairKey(extended), "",
        ).let { it.copy(signature = sign(it.signingBytes())) }
        // Unlike the device support record, this one carries no user or device fields, only the
        // two account capabilities' keys.
        val accountSupport = ManualTransferAccountLifetimeSupport(
            1, PROFILE, relay, root.participantId, root.keySetId, root.keySetHash, root.epoch,
            ManualTransferCrypto.lifetimeAccountKey(legacy.account), ManualTransferCrypto.lifetimeAccountKey(extended.account), "",
        ).let { it.copy(signature = sign(it.signingBytes())) }
        // The legacy pair is passed as separate device and account fields, while the extended pair
        // stays whole.
        return ManualTransferExtendedRegistration(legacy.device, legacy.account, extended, support, accountSupport)
    }
}
