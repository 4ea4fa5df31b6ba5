/*
 * Prepares an end-to-end encrypted send of one file. It requests a preflight from the relay,
 * checks the lifetime profile the response names against the locally selected one, and verifies
 * the certificates, relay and key roots of both sides. It then chooses the recipient's
 * key-agreement key and file-key lifetime. A JSON manifest of the transfer fields is hashed, and
 * the verified material is passed to ManualE2ePrepareWorker under a per-file lock. Failed checks
 * are reported with codes such as manual_e2e_lifetime_profile_invalid or
 * manual_e2e_wrong_recipient.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferE2ePreflight
import com.pritabex.app.data.clipboard.ManualTransferE2eRegistration
import app.trust.ManualTransferCrypto
import app.trust.ApiError
import java.io.File
import java.security.MessageDigest

internal suspend fun ManualTransferE2eRepository.prepareSend(
    fileId: String,
    recipientDeviceId: String,
    recipientUserId: String,
    fileName: String,
    clientBatchId: String,
    batchIndex: Int,
    file: File,
): ManualTransferPrepared {
    val identity = openScope(false)
    val profileState = loadState(identity, false)
    ManualTransferCrypto.validateId(fileId)
    // The lifetime preflight endpoint is requested only when the stored selection is
    // manual-v1-lifetime-30d7d-v1. Any other selection, including none, uses the plain preflight.
    val preflightResponse = if (profileState.selectedLifetimeProfile == "manual-v1-lifetime-30d7d-v1") {
        api.manualE2eLifetimePreflight(
            recipientDeviceId,
            recipientUserId,
            "manual-v1-lifetime-30d7d-v1",
        )
    } else {
        api.manualE2ePreflight(
            recipientDeviceId,
            recipientUserId,
        )
    }
    // A lifetime profile is allowed in the parsed body under the same condition that chose the
    // endpoint.
    val preflight = parseValidatedBody(
        response = preflightResponse,
        scope = identity,
        type = ManualTransferE2ePreflight::class.java,
        route = "preflight",
        allowLifetimeProfile = profileState.selectedLifetimeProfile == "manual-v1-lifetime-30d7d-v1",
        requireLifetimeProfile = false,
    )
    val selectedProfile = profileState.selectedLifetimeProfile
    val now = ManualTransferE2eRepository.now()
    val preflightProfile = preflight.selectedLifetimeProfile
    ManualTransferCrypto.ensure(
        "manual_e2e_lifetime_profile_invalid",
        preflightProfile == null ||
            preflightProfile == "manual-v1-lifetime-7d1d" ||
            preflightProfile == "manual-v1-lifetime-30d7d-v1" ||
            preflightProfile == "manual-v1-own-original-30d7d",
    )
    // A profile named by the server is accepted only when manual-v1-lifetime-30d7d-v1 is selected
    // locally.
    ManualTransferCrypto.ensure(
        "manual_e2e_lifetime_profile_invalid",
        preflightProfile == null || selectedProfile == "manual-v1-lifetime-30d7d-v1",
    )
    // File keys live for 7 days, or 1 day under the legacy profile.
    var keyLifetimeSeconds = 604800L
    // The own-device branch below is taken when the profile is manual-v1-own-original-30d7d. It is
    // also taken when no profile is named, a device id is given, and the device certificate spans
    // exactly 2592000 seconds. For example, profile null, recipientDeviceId "d1" and a 30-day
    // certificate go to the own-device branch. A 7-day certificate stays here.
    if (preflightProfile != "manual-v1-own-original-30d7d" &&
        (preflightProfile != null || recipientDeviceId.isEmpty() ||
            preflight.device.let { it == null || it.expiresAt - it.issuedAt != 2592000L })
    ) {
        if (preflightProfile == "manual-v1-lifetime-30d7d-v1") {
            // For a device recipient, the lifetime registration's extended device must equal
            // preflight.device, and no account-side field may be present.
            if (recipientDeviceId.isNotEmpty()) {
                val lifetimeRegistration = preflight.lifetimeRegistration
                    ?: throw ApiError("manual_e2e_lifetime_profile_invalid")
                ManualTransferCrypto.ensure(
                    "manual_e2e_lifetime_profile_invalid",
                    preflight.device == lifetimeRegistration.extended.device &&
                        preflight.account == null &&
                        preflight.accountLifetimeSupport == null &&
                        preflight.legacyAccount == null,
                )
                val extendedDevice = lifetimeRegistration.extended.device
                lifetimeRegistration.lifetimeSupport.verify(
                    preflight.recipient,
                    preflight.relay,
                    preflight.recipientUserId ?: "",
                    recipientDeviceId,
                    ManualTransferCrypto.decodeFixed(65, extendedDevice.publicKey),
                    extendedDevice.keyRevision,
                    ManualTransferE2eRegistration(lifetimeRegistration.device, lifetimeRegistration.account),
                    lifetimeRegistration.extended,
                    now,
                )
            } else {
                // For an account recipient, no device-side data may be present. The account
                // lifetime support is verified against both the legacy and the current account
                // capability.
                ManualTransferCrypto.ensure(
                    "manual_e2e_lifetime_profile_invalid",
                    preflight.lifetimeRegistration == null && preflight.device == null,
                )
                val accountLifetimeSupport = preflight.accountLifetimeSupport
                    ?: throw ApiError("manual_e2e_lifetime_profile_invalid")
                val recipient = preflight.recipient
                val relay = preflight.relay
                val legacyAccount = preflight.legacyAccount
                    ?: throw ApiError("manual_e2e_lifetime_profile_invalid")
                val account = preflight.account
                    ?: throw ApiError("manual_e2e_lifetime_profile_invalid")
                accountLifetimeSupport.verify(recipient, relay, legacyAccount, account, now)
            }
        } else {
            // Legacy path: no lifetime fields may be present, and any device or account capability
            // may span at most 604800 seconds.
            ManualTransferCrypto.ensure(
                "manual_e2e_lifetime_profile_invalid",
                preflight.lifetimeRegistration == null &&
                    preflight.accountLifetimeSupport == null &&
                    preflight.legacyAccount == null &&
                    preflight.device.let { it == null || it.expiresAt - it.issuedAt <= 604800L } &&
                    preflight.account.let { it == null || it.expiresAt - it.issuedAt <= 604800L },
            )
            // Only this legacy path shortens keys to one day. Both lifetime-profile branches and
            // the own-device branch keep 604800.
            keyLifetimeSeconds = 86400L
        }
    } else {
        // Transfer to one of the sender's own devices under the same root.
        val cert = preflight.device ?: throw ApiError("manual_e2e_lifetime_profile_invalid")
        // Sender and recipient must share participant id, key-set hash and epoch. The certificate
        // must name the requested device, carry the recipient's epoch and span 2592000 seconds.
        ManualTransferCrypto.ensure(
            "manual_e2e_lifetime_profile_invalid",
            recipientDeviceId.isNotEmpty() &&
                cert.deviceId == recipientDeviceId &&
                cert.epoch == preflight.recipient.epoch &&
                cert.expiresAt - cert.issuedAt == 2592000L &&
                preflight.sender.participantId == preflight.recipient.participantId &&
                preflight.sender.keySetHash == preflight.recipient.keySetHash &&
                preflight.sender.epoch == preflight.recipient.epoch &&
                preflight.account == null &&
                preflight.lifetimeRegistration == null &&
                preflight.accountLifetimeSupport == null &&
                preflight.legacyAccount == null,
        )
        // The certificate is checked against the recipient's public key set for this relay.
        cert.verify(preflight.recipient.publicKeySet(preflight.relay), now)
    }
    val localKeySet = localKeySet(identity)
    // A response from a relay other than the identity's own, or with another protocol version, is
    // refused.
    ManualTransferCrypto.ensure(
        "manual_e2e_relay_upgrade_required",
        preflight.protocolVersion == 1 && preflight.relay == identity.relay,
    )
    // An empty recipientUserId is treated as a send to oneself, so the preflight's recipient user
    // must be the session's own id.
    if (recipientUserId.isEmpty()) {
        ManualTransferCrypto.ensure(
            "manual_e2e_wrong_recipient",
            preflight.recipientUserId == identity.session.id,
        )
    }
    ManualTransferE2eRepository.verifyRoot(identity, preflight.sender, localKeySet.publicKeySet)
    recordEpoch(identity, preflight.sender)
    // Self sends use the local key set. Other sends load the trusted contact's key set by
    // participant id, and verifyRoot below ties the preflight recipient to it.
    val recipientKeySet = if (recipientUserId.isEmpty()) {
        localKeySet.publicKeySet
    } else {
        loadTrustedContactKeySet(identity, preflight.recipient.participantId)
    }
    if (recipientUserId.isNotEmpty()) {
        // The comparison uses MessageDigest.isEqual, which runs in constant time. A missing
        // preflight user id compares as empty, so it fails against any non-empty id.
        ManualTransferCrypto.ensure(
            "manual_e2e_wrong_recipient",
            MessageDigest.isEqual(recipientUserId.toByteArray(), preflight.recipientUserId.orEmpty().toByteArray()),
        )
    }
    ManualTransferE2eRepository.verifyRoot(identity, preflight.recipient, recipientKeySet)
    recordEpoch(identity, preflight.recipient)
    val recipientKeyAgreement: ByteArray
    val recipientDeviceEpoch: Long
    // A device send uses the certificate's key and key revision. An account send uses the key
    // set's receive key with device epoch 0. Both are verified again with a fresh timestamp.
    if (recipientDeviceId.isNotEmpty()) {
        val cert = preflight.device ?: throw ApiError("manual_e2e_recipient_upgrade_required")
        cert.verify(recipientKeySet, ManualTransferE2eRepository.now())
        ManualTransferCrypto.ensure(
            "manual_e2e_wrong_recipient",
            cert.deviceId == recipientDeviceId &&
                cert.epoch == preflight.recipient.epoch,
        )
        recipientKeyAgreement = ManualTransferCrypto.decodeFixed(65, cert.publicKey)
        recipientDeviceEpoch = cert.keyRevision
    } else {
        val capability = preflight.account ?: throw ApiError("manual_e2e_recipient_upgrade_required")
        capability.verify(recipientKeySet, ManualTransferE2eRepository.now())
        // The account capability must belong to the same epoch as the verified recipient root.
        ManualTransferCrypto.ensure("manual_e2e_key_changed", capability.epoch == preflight.recipient.epoch)
        recipientKeyAgreement = recipientKeySet.receivePublicKey
        recipientDeviceEpoch = 0L
    }
    // The trimmed name goes into both the manifest and the worker, so both see the same value.
    val trimmedName = fileName.trim()
    // The manifest is a positional JSON array. Its field order and null slot are part of the
    // hashed bytes, so reordering either changes the hash.
    val manifest = gson.toJson(
        listOf<Any?>(
            identity.relay,
            identity.participantId,
            identity.deviceId,
            fileId,
            trimmedName,
            recipientDeviceId,
            recipientUserId,
            null,
            clientBatchId,
            batchIndex,
        ),
    )
    val manifestBytes = manifest.toByteArray(Charsets.UTF_8)
    val hash = ManualTransferE2eRepository.hashBytes(manifestBytes)
    // The lock is keyed by prepare:<fileId>, so two prepares of the same file cannot overlap. The
    // worker is built and invoked inside the lock, and its result is returned.
    return withFileLock(identity, "prepare:$fileId") {
        ManualE2ePrepareWorker(
            identity,
            this,
            fileId,
            localKeySet,
            hash,
            preflight,
            recipientKeyAgreement,
            recipientDeviceEpoch,
            keyLifetimeSeconds,
            file,
            recipientDeviceId,
            clientBatchId,
            batchIndex,
            trimmedName,
        )()
    }
}
