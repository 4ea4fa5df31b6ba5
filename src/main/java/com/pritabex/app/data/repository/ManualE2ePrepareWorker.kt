/*
 * Prepares the encrypted payload for one manual end-to-end transfer, either reusing an outbox that
 * an earlier call published or building a new one. The outbox directory is named by a hash of the
 * operation id, so repeated calls for the same operation find the same directory. On reuse,
 * state.json and payload.tbm1 are reloaded and checked against the current binding, keys, epochs,
 * expiry and payload hash. Otherwise the source is copied into a private staging directory,
 * checked for changes, sealed into payload.tbm1 and recorded in state.json, and the staging
 * directory is then atomically renamed to the outbox. The session is re-verified between steps,
 * and the result bundles the payload file, envelope, manifest, encoded admission header and a JSON
 * request body.
 */
package com.pritabex.app.data.repository

import android.system.Os
import android.system.OsConstants
import app.trust.ManualTransferCrypto
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.clipboard.ManualTransferE2ePreflight
import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest
import com.pritabex.app.data.repository.ManualTransferE2eRepository.Prepared
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

internal class ManualE2ePrepareWorker(
        private val batch: AccountDeviceScope,
        private val uploader: ManualTransferE2eRepository,
        private val operationId: String,
        private val localKeySet: ContactClipboardLocalKeySet,
        private val binding: String,
        private val preflight: ManualTransferE2ePreflight,
        private val publicHash: ByteArray,
        private val receiverRevision: Long,
        private val expiry: Long,
        private val source: File,
        private val receiverAccount: String,
        private val subject: String,
        private val flag: Int,
        private val label: String,
    ) {
        suspend operator fun invoke(): ManualTransferPrepared {
            val root = batch.directory
            val relay = batch.relay
            val account = batch.participantId
            val deviceId = batch.deviceId
            val outbox = File(root, "outbox/" + ManualTransferE2eRepository.hashString(operationId))
            val state = File(outbox, "state.json")
            var prepared: Prepared
            // An existing outbox can only come from a completed atomic move, so its stored state
            // is reused rather than sealed again.
            if (outbox.exists()) {
                ManualTransferCrypto.ensure("manual_e2e_retry_state_unavailable", state.isFile)
                prepared = uploader.readJsonFile(state, Prepared::class.java)
                val admission = prepared.envelope.admission
                val context = admission.context
                // The manifest and the admission are both verified against the local public key
                // set before any reloaded field is trusted.
                prepared.envelope.validateManifest()
                admission.verify(localKeySet.publicKeySet)
                // Reuse is allowed only if every context field still matches this call and the
                // admission is unexpired with a lifetime no longer than expiry. For example,
                // createdAt 1000, expiresAt 1600 and expiry 500 give a lifetime of 600, so the
                // check fails.
                ManualTransferCrypto.ensure(
                    "manual_e2e_retry_binding_changed",
                    (prepared.binding == binding &&
                        context.operationId == operationId &&
                        context.relay == batch.relay &&
                        context.senderAccount == batch.participantId &&
                        context.senderDeviceBinding ==
                            ManualTransferCrypto.deviceBinding(
                                batch.relay,
                                batch.participantId,
                                batch.deviceId,
                                operationId,
                            ) &&
                        context.senderEpoch == preflight.sender.epoch &&
                        context.receiverEpoch == preflight.recipient.epoch &&
                        context.receiverKeyHash == preflight.recipient.keySetHash &&
                        context.receiverPublicHash == ManualTransferE2eRepository.hashBytes(publicHash) &&
                        context.receiverKeyRevision == receiverRevision &&
                        context.expiresAt > ManualTransferE2eRepository.now() &&
                        context.expiresAt - context.createdAt <= expiry),
                )
                val payload = File(outbox, "payload.tbm1")
                // The payload on disk must match the admission's length and hash, so a truncated
                // or altered file is rejected rather than resent.
                ManualTransferCrypto.ensure(
                    "manual_e2e_retry_payload_unavailable",
                    payload.isFile &&
                        payload.length() == admission.wireLength &&
                        uploader.hashFile(payload, batch) == admission.wireHash,
                )
            } else {
                // Staging is created next to the outbox under the same parent, which the later
                // atomic move needs.
                ManualTransferE2eRepository.ensurePrivateDirectory(outbox.parentFile!!)
                // A random suffix gives each preparation its own staging directory, even when
                // several run at once.
                val staging = File(outbox.parentFile, ".preparing-" + UUID.randomUUID())
                ManualTransferE2eRepository.ensurePrivateDirectory(staging)
                try {
                    uploader.verifySession(batch)
                    // The cap is 1073741824 bytes, which is 1 GiB. It is checked here and again
                    // while copying, because the file can grow after this check.
                    ManualTransferCrypto.ensure(
                        "manual_e2e_source_unavailable",
                        source.isFile && source.length() <= 1073741824L,
                    )
                    // Length and modification time are recorded before copying so that changes
                    // made during the copy can be detected.
                    val sourceModified = source.lastModified()
                    val sourceLength = source.length()
                    val wireSnapshot = File(staging, "source.private")
                    // Sealing reads this private snapshot, not the source, so later edits to the
                    // source cannot reach the ciphertext.
                    source.inputStream().use { input ->
                        wireSnapshot.outputStream().use { output ->
                            val buffer = ByteArray(65536)
                            try {
                                var total = 0L
                                while (true) {
                                    // The session is checked before each read of up to 64 KiB, so
                                    // a session change stops the copy partway through.
                                    uploader.verifySession(batch)
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    // addExact throws on Long overflow instead of wrapping to a
                                    // small total.
                                    total = Math.addExact(total, read.toLong())
                                    ManualTransferCrypto.ensure(
                                        "manual_e2e_source_too_large",
                                        total <= 1073741824L,
                                    )
                                    output.write(buffer, 0, read)
                                }
                            } finally {
                                // Wipe the copied plaintext from the buffer.
                                buffer.fill(0)
                            }
                            // The snapshot is flushed to storage before it is hashed and sealed.
                            output.fd.sync()
                        }
                    }
                    val wireLength = wireSnapshot.length()
                    val wireHash = uploader.hashFile(wireSnapshot, batch)
                    val logical = ManualTransferEncryptedManifest(wireLength, wireHash, null)
                    // The source is compared with the snapshot again by length, modification time
                    // and hash. Length and time are checked both before and after hashing, so any
                    // change made during the copy or the hash rejects the preparation.
                    ManualTransferCrypto.ensure(
                        "manual_e2e_source_changed",
                        (source.isFile &&
                            source.length() == sourceLength &&
                            wireSnapshot.length() == sourceLength &&
                            source.lastModified() == sourceModified &&
                            uploader.hashFile(source, batch) == logical.hash &&
                            source.length() == sourceLength &&
                            source.lastModified() == sourceModified),
                    )
                    // createdAt is now and expiresAt is now plus expiry, so a fresh admission has
                    // a lifetime exactly equal to expiry and passes the retry limit.
                    val now = ManualTransferE2eRepository.now()
                    // These fields are the same ones the retry branch compares, so a stored
                    // admission is reused only for an unchanged sender, receiver and key state.
                    val context =
                        ManualTransferContext(
                            1,
                            relay,
                            operationId,
                            account,
                            ManualTransferCrypto.deviceBinding(relay, account, deviceId, operationId),
                            preflight.recipient.participantId,
                            receiverAccount,
                            preflight.sender.keySetId,
                            preflight.sender.keySetHash,
                            preflight.sender.epoch,
                            preflight.recipient.keySetId,
                            preflight.recipient.keySetHash,
                            preflight.recipient.epoch,
                            ManualTransferE2eRepository.hashBytes(publicHash),
                            receiverRevision,
                            subject,
                            flag,
                            now,
                            now + expiry,
                            label,
                        )
                    val payload = File(staging, "payload.tbm1")
                    // The returned envelope comes from seal, which is given the session check as a
                    // callback.
                    val envelope =
                        wireSnapshot.inputStream().use { input ->
                            payload.outputStream().use { output ->
                                ManualTransferCrypto.seal(
                                    input,
                                    logical,
                                    output,
                                    context,
                                    publicHash,
                                    localKeySet,
                                    { uploader.verifySession(batch) },
                                ).also {
                                    // The ciphertext is synced before its stream closes, so
                                    // state.json never describes an unflushed payload.
                                    output.fd.sync()
                                }
                            }
                        }
                    // The plaintext snapshot is deleted before publishing. A failed delete aborts
                    // the preparation, so no plaintext copy ends up in the outbox.
                    ManualTransferCrypto.ensure(
                        "manual_e2e_snapshot_cleanup_failed",
                        wireSnapshot.delete(),
                    )
                    prepared = Prepared(binding, envelope, logical)
                    // state.json is written inside staging, so it is already present when the
                    // outbox appears.
                    uploader.writeJsonAtomically(File(staging, "state.json"), prepared)
                    uploader.verifySession(batch)
                    // With ATOMIC_MOVE, the outbox appears either complete or not at all, which is
                    // what the existence check on retry relies on.
                    Files.move(
                        staging.toPath(),
                        outbox.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                    // Syncing the parent directory makes the rename itself durable.
                    val parent = outbox.parentFile!!
                    val descriptor =
                        Os.open(parent.path, OsConstants.O_RDONLY, 0)
                    try {
                        Os.fsync(descriptor)
                    } finally {
                        Os.close(descriptor)
                    }
                } finally {
                    // After a successful move, staging no longer exists. On failure, the partial
                    // directory and any plaintext in it are removed.
                    if (staging.exists()) staging.deleteRecursively()
                }
            }
            // Both branches end with a session check before anything is returned.
            uploader.verifySession(batch)
            val payloadFile = File(outbox, "payload.tbm1")
            // The header is encoded from the admission alone, while the request body carries the
            // whole envelope as JSON.
            return ManualTransferPrepared(
                payloadFile,
                prepared.envelope,
                prepared.logical,
                uploader.encodeHeader(prepared.envelope.admission),
                uploader.gson.toJson(prepared.envelope)
                    .toRequestBody("application/json".toMediaType()),
            )
        }
    }
