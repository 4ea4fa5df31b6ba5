package com.pritabex.app.data.repository

import app.trust.ManualTransferCrypto
import com.pritabex.app.data.clipboard.ManualTransferAdmission
import com.pritabex.app.data.clipboard.ManualTransferContext
import com.pritabex.app.data.model.ManualTransferDto
import com.pritabex.app.data.repository.ManualTransferE2eRepository.Sent

/**
 * Run under the "sent:<id>" lock when a listed row is this device's own send: records the row's
 * operation and admission digest as "sent" state under the transfer id, or, when recorded before,
 * requires the same digest.
 */
internal class SentTransferVerification(
    private val repository: ManualTransferE2eRepository,
    private val scope: AccountDeviceScope,
    private val transfer: ManualTransferDto,
    private val context: ManualTransferContext,
    private val admission: ManualTransferAdmission,
    @Suppress("UNUSED_PARAMETER") variant: Int,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.verifySession(scope)
        val file = ManualTransferE2eRepository.stateFile(scope, "sent", transfer.id)
        if (file.isFile) {
            ManualTransferCrypto.ensure(
                "manual_e2e_sent_row_changed",
                repository.readJsonFile(file, Sent::class.java).digest == admission.digest())
        } else {
            repository.writeJsonAtomically(file, Sent(context.operationId, admission.digest()))
        }
    }
}
