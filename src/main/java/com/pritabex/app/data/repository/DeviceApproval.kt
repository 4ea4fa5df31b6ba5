/*
 * Approves one pending device join request while holding the repository mutex, so approvals for
 * the same repository never overlap. An earlier prepared grant for a different request is finished
 * first, or the call fails. A prepared grant for this request is completed from the recovered key
 * set. Otherwise the request list is fetched again and must hold exactly one matching request, and
 * the fingerprint must match. A grant is then prepared and sent only when this device holds ready
 * local contact keys. Returns true once a grant is completed or sent, and false otherwise.
 */
package com.pritabex.app.data.repository

import app.ui.remotefiles.Analytics
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.PreparedContactDeviceGrant
import com.pritabex.app.data.model.PendingJoinRequest
import app.trust.CustodyState
import app.trust.ManualTransferCrypto
import app.data.dao.ContactGrantLambda
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.sync.withLock
import app.auth.PairingFingerprints
import pairing.Session
import sync.ClipboardSyncService
import app.async.BackgroundTaskLambda

internal suspend fun approveDeviceJoin(
    repo: ContactGrantRepository,
    account: Session,
    request: PendingJoinRequest,
    fingerprint: String
): Boolean = repo.mutex.withLock {
    val owner = repo.resolveOwner(account)
    repo.refreshAccount(owner)
    // Both the prepared grant check and the refreshed list comparison use this digest, never the
    // raw id.
    val joinRequestId = ManualTransferCrypto.digest(request.joinRequestId)
    val requests = repo.callApi(
        owner,
        LoadKeySetAction(owner, null)
    ).requests
    var prepared: PreparedContactDeviceGrant? = repo.editPreparedGrant(
        owner, RepositoryLambda(0)
    )
    // A prepared grant that differs in request id, device id or public key blocks this approval
    // until it is finished; once finished it is dropped and a fresh approval follows.
    if (prepared != null && !prepared.matchesRequest(
            joinRequestId, request.joiningDeviceId, request.joiningE2ePublicKey
        )
    ) {
        val finished = ClipboardSyncService.finishPreparedGrant(
            prepared,
            requests,
            BackgroundTaskLambda(
                owner, repo, null, 7
            ),
            ClipboardGrantTask(repo, owner, prepared, 1)
        )
        if (!finished) {
            throw StateViolationException("Finish the earlier key approval in Devices before allowing another device.")
        }
        prepared = null
    }
    val recoveryOutcome = repo.loadContactKeyState(
        owner
    )
    // Only a fresh approval needs the request list again; it must still hold exactly one matching request.
    val refreshedKeySet = if (prepared == null) {
        val current = repo.callApi(
            owner,
            DeviceJoinRequestsFetchLambda(
                owner, null
            )
        )
        // singleOrNull gives null for zero matches and also for two or more, so duplicates fail
        // the same way as a missing request.
        current.requests.singleOrNull {
            ManualTransferCrypto.digest(it.joinRequestId) == joinRequestId &&
                it.joiningDeviceId == request.joiningDeviceId &&
                it.joiningE2ePublicKey == request.joiningE2ePublicKey
        }
    } else {
        null
    }
    // A prepared grant already matching this request skips the fingerprint check and only needs a
    // recovered key set.
    if (prepared != null) {
        val keySet = when (recoveryOutcome) {
            is RecoveredKeyOutcome -> recoveryOutcome.keySet
            else -> throw StateViolationException(
                "Your contact encryption keys changed. Finish recovery in Files before completing the earlier approval."
            )
        }
        check(repo.completePreparedGrant(owner, prepared, keySet))
        return@withLock true
    }
    val current = refreshedKeySet
        ?: throw StateViolationException("This device request changed. Refresh Devices and compare its code again.")
    val keySet = when (recoveryOutcome) {
        DeviceApprovedOutcome -> return@withLock false
        // The catch also covers a StateViolationException thrown inside approveWithoutLocalKeys,
        // so both cases record "not_completed" before rethrowing.
        DeviceDeniedOutcome -> {
            val joiningFingerprint = checkNotNull(
                PairingFingerprints.fingerprint(current.joiningE2ePublicKey)
            )
            // A mismatched fingerprint fails here through check, before anything is approved.
            check(fingerprint == joiningFingerprint)
            try {
                if (repo.approveWithoutLocalKeys(owner, current)) {
                    throw StateViolationException(
                        "Your contact encryption keys need recovery before this device can send them. Open Files to restore contact keys, or approve on a device that holds them."
                    )
                }
            } catch (e: StateViolationException) {
                repo.recordApprovalResult("not_completed")
                throw e
            }
            return@withLock false
        }
        is RecoveredKeyOutcome -> recoveryOutcome.keySet
    }
    val joiningFingerprint = checkNotNull(
        PairingFingerprints.fingerprint(current.joiningE2ePublicKey)
    )
    check(fingerprint == joiningFingerprint)
    // The device must have a current key; its id is compared with owner.deviceKeyId below.
    val (pairId, deviceKey) = checkNotNull(repo.deviceKeyStore.get().currentKey())
    val privateKey = Base64.getDecoder().decode(deviceKey)
    var localShared: ContactClipboardLocalKeySet? = null
    val grant = try {
        val reservation = repo.contactKeyStore.get().custodyFor(owner.accountId, keySet.participantId)
        // This is assigned before any test, so the finally block wipes the local private keys on
        // every path that reached the reservation.
        localShared = reservation.localKeySet
        val localKeys = localShared
        // All four must hold. MessageDigest.isEqual compares the local and recovered public key
        // set hashes byte for byte.
        if (
            pairId == owner.deviceKeyId &&
            reservation.state == CustodyState.Ready &&
            localKeys != null &&
            MessageDigest.isEqual(
                localKeys.publicKeySet.hash(),
                Analytics.publicKeySetOf(keySet).hash()
            )
        ) {
            repo.refreshAccount(owner)
            repo.editPreparedGrant(
                owner,
                ContactGrantLambda(owner, keySet, localKeys, joinRequestId, privateKey, request)
            )
        } else {
            // Without usable local keys, no grant is prepared; true from approveWithoutLocalKeys
            // turns into an error.
            if (repo.approveWithoutLocalKeys(owner, current)) {
                throw StateViolationException(
                    "This phone does not hold your contact encryption keys yet. Approve on a device that holds them, or set up contact files here first."
                )
            }
            return@withLock false
        }
    } finally {
        // Clear the private key material once it is no longer needed.
        privateKey.fill(0)
        localShared?.let {
            it.receivePrivatePkcs8.fill(0)
            it.signingPrivatePkcs8.fill(0)
        }
    }
    // The grant is sent only with a non-null key set response; null throws after the grant was
    // prepared.
    val keySetResponse = checkNotNull(repo.fetchKeySet(owner))
    repo.sendPreparedGrant(owner, grant, keySetResponse)
    true
}
