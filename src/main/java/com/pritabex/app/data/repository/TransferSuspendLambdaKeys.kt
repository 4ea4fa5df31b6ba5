/*
 * Confirms a prepared file-key grant under the shared confirmation mutex. It reloads the account's
 * snapshot and checks that the pending record, the relay's grant, the recomputed digest and the
 * security fingerprint all still match what the user confirmed. It then opens the local key set
 * with the device private key, re-fetches the own key set, commits the confirmation and replaces
 * the vault keys. Only after a Ready save is the grant completed on the relay. Every mismatch
 * throws through requireUnchanged.
 */
package com.pritabex.app.data.repository

import actions.DeviceTasks
import com.pritabex.app.data.model.ContactClipboardDeviceGrantResponse
import com.pritabex.app.data.model.ContactClipboardKeySetResponse
import crypto.GrantKeyDerivation
import crypto.KeyCodec
import crypto.VaultStatus
import keys.KeySetMapper
import kotlinx.coroutines.sync.withLock
import java.security.MessageDigest
import java.util.Base64

/**
 * Confirms a pending contact clipboard file-key grant and stores the derived local keys.
 */
internal suspend fun confirmFileKeys(
    repository: ContactClipboardKeyRepository,
    confirmation: FileKeyConfirmation,
    fingerprint: String,
) {
    repository.mutex.withLock {
        // allowRekey is false, so only a "current" key set counts; without forceRefresh the key
        // set cached by an earlier load is reused.
        val snapshot = repository.loadSnapshot(confirmation.accountId, false, confirmation.forceRefresh)
            ?: throw IllegalStateException("File security changed. Refresh to check it again.")
        val keySet = snapshot.keySet
        val pending = checkNotNull(repository.pendingConfirmation(snapshot))
        // The stored request and digest, and the revision and epoch, must be those shown when the
        // confirmation was prepared.
        repository.requireUnchanged(
            repository.requestId(ContactClipboardKeyRepository.stringField(pending, "request")) == confirmation.deviceId &&
                ContactClipboardKeyRepository.stringField(pending, "digest") == confirmation.digest &&
                keySet.directoryRevision == confirmation.directoryRevision &&
                keySet.grantEpoch == confirmation.grantEpoch,
        )
        val grant: ContactClipboardDeviceGrantResponse = repository.withDirectory(snapshot) {
            repository.requestDeviceGrant(confirmation, snapshot)
        }
        val derivation = GrantKeyDerivation(grant)
        derivation.derive(
            snapshot.grantId,
            snapshot.contactId,
            confirmation.deviceId,
            snapshot.account.userId,
            Base64.getDecoder().decode(snapshot.devicePublicKey),
            snapshot.publicKeys,
            snapshot.keySet.grantEpoch,
        )
        // A grant that changed on the relay since preparation gives a different digest and fails
        // here.
        repository.requireUnchanged(
            Base64.getUrlEncoder().withoutPadding().encodeToString(derivation.digest) == confirmation.digest,
        )
        repository.requireUnchanged(
            KeyCodec.fingerprint(derivation.publicKey) == fingerprint && fingerprint == confirmation.fingerprint,
        )
        // Saved as confirmed before the keys are opened; commitConfirmation later refuses a record
        // without this flag.
        pending.addProperty("confirmed", true)
        repository.savePending(snapshot, pending)
        val storedKey = checkNotNull(repository.deviceKeyStore.read())
        // The device key pair must still be the one the snapshot was built for.
        repository.requireUnchanged(storedKey.first == snapshot.devicePublicKey)
        val privateKeyBytes = Base64.getDecoder().decode(storedKey.second)
        // The raw device private key is wiped as soon as the local key set is opened.
        val localKeys = try {
            derivation.openLocalKeySet(snapshot.publicKeys, KeyCodec.privateKey(privateKeyBytes), fingerprint)
        } finally {
            privateKeyBytes.fill(0)
        }
        try {
            val current: ContactClipboardKeySetResponse = repository.withDirectory(snapshot) {
                repository.fetchOwnKeySet(snapshot)
            }
            // A key set rotated meanwhile fails: state, revision, epoch and the public-key hash
            // are compared, the hash with MessageDigest.isEqual.
            repository.requireUnchanged(
                current.state == "current" &&
                    current.directoryRevision == snapshot.keySet.directoryRevision &&
                    current.grantEpoch == snapshot.keySet.grantEpoch &&
                    MessageDigest.isEqual(KeySetMapper.toPublicKeySet(current).hash(), snapshot.publicKeys.hash()),
            )
            repository.commitConfirmation(snapshot)
            val storedAfter = repository.deviceKeyStore.read()
            repository.requireUnchanged(storedAfter?.first == snapshot.devicePublicKey)
            val saved = repository.keyVault.replace(snapshot.account) {
                repository.encodeLocalKeys(localKeys)
            }
            // A failed save throws, so publishKeys never runs and the relay grant stays open.
            if (saved.status != VaultStatus.Ready) {
                throw FileKeySaveException("File keys could not be saved. Existing keys were preserved.")
            }
        } finally {
            // Wiped whether the save succeeded or threw.
            localKeys.receivePrivatePkcs8.fill(0)
            localKeys.signingPrivatePkcs8.fill(0)
        }
        // Still inside the lock, so no other confirmation starts before the grant is completed and
        // its pending record removed.
        DeviceTasks.runFor(confirmation.deviceId) {
            repository.publishKeys(snapshot)
        }
    }
}
