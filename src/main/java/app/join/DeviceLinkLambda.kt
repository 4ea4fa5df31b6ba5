package app.join

import app.auth.DeviceKeyCodec

// Coroutine bodies run for a DeviceLinkController; variant selects which one.
internal class DeviceLinkLambda(
    private val viewModel: DeviceLinkController,
    private val variant: Int,
) {
    suspend operator fun invoke(): Any? = when (variant) {
        0 -> {
            if (!viewModel.stopped) {
                val pending = viewModel.repository.pendingLink()
                if (pending != null) {
                    val job = viewModel.pollJob
                    if (job == null || !job.isActive) {
                        viewModel.startPolling(pending)
                    }
                }
            }
            Unit
        }
        1 -> {
            val pair = viewModel.deviceKeys.keyPair()
                ?: throw IllegalStateException("The linked device key is unavailable.")
            pair.first
        }
        else -> DeviceKeyCodec.encode(viewModel.deviceKeys.publicKey())
    }
}
