/*
 * Rejects key epoch rollback for a manual transfer root. It compares the root's epoch with the
 * highest epoch stored for the same participant and key set hash, then records any higher epoch.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferRoot
import app.trust.ManualTransferCrypto

internal class ManualE2eEpochCheck(
    private val repository: ManualTransferE2eRepository,
    private val directory: AccountDeviceScope,
    private val root: ManualTransferRoot,
) {
    fun check() {
        val file =
            ManualTransferE2eRepository.stateFile(
                directory,
                "epochs",
                "${root.participantId}:${root.keySetHash}",
            )
        // A missing file counts as epoch 0, so the first root only needs a positive epoch.
        val stored =
            if (file.isFile) {
                repository.readJsonFile(file, ManualTransferE2eRepository.Epoch::class.java).value
            } else {
                0L
            }
        // For example, with 5 stored, a root epoch of 4 or 0 fails, while 5 or 6 passes.
        ManualTransferCrypto.ensure(
            "manual_e2e_key_epoch_rollback",
            root.epoch >= stored && root.epoch > 0L,
        )
        // The file is written only when the epoch rises, so an equal epoch leaves it untouched.
        if (root.epoch > stored) repository.writeJsonAtomically(file, ManualTransferE2eRepository.Epoch(root.epoch))
    }
}
