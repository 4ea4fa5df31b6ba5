/*
 * Runs one of three suspend bodies on a JoinViewModel, chosen by variant: 0 resumes waiting for
 * approval, 1 returns the first item of the verified key pair or throws, and any other value
 * fingerprints the stored public key.
 */
package app.join

import app.auth.PairingFingerprints

// Coroutine bodies run for a DeviceLinkController; variant selects which one.
internal class DeviceLinkLambda(
    private val viewModel: JoinViewModel,
    private val variant: Int,
) {
    suspend operator fun invoke(): Any? = when (variant) {
        0 -> {
            if (!viewModel.isWaitingForApproval) {
                val pending = viewModel.tokenStore.pendingDeviceLink
                if (pending != null) {
                    val job = viewModel.joinJob
                    // A pending link starts the wait only when there is no join job or the last
                    // one is no longer active, so two waits never run side by side.
                    if (job == null || !job.isActive) {
                        viewModel.startWaitingForApproval(pending)
                    }
                }
            }
            Unit
        }
        1 -> {
            val pair = viewModel.deviceKeyStore.loadVerifiedKeyPair()
                ?: throw IllegalStateException("The linked device key is unavailable.")
            pair.first
        }
        else -> PairingFingerprints.fingerprint(viewModel.deviceKeyStore.getStoredPublicKey())
    }
}
