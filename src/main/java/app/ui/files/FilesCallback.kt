/*
 * Bundles many small FilesViewModel state updates into one no-argument callable. The kind number
 * fixed at construction selects, on every invocation, which of errorMessage, shareLinkState,
 * progressFlow, busyState and the other view-model states get new values. Several kinds write the
 * same states. Kinds 8 and 11 report through handleSentryError instead of setting a message
 * directly.
 */
package app.ui.files

import com.pritabex.app.R

/**
 * Any kind outside 0 to 18, for example 19 or -1, falls to the else branch and shows an Outbox
 * status message.
 */
internal class FilesCallback(private val viewModel: FilesViewModel, private val kind: Int) : () -> Unit {
    override operator fun invoke() {
        when (kind) {
            0 -> {
                viewModel.errorMessage.value = "Contact identity repair could not be confirmed. Old keys were kept. Refresh to retry."
            }
            1 -> {
                viewModel.shareLinkState.value = false
            }
            2 -> {
                viewModel.progressFlow.value = null
            }
            3 -> {
                viewModel.progressFlow.value = null
                viewModel.errorMessage.value = "File security is ready. This device can receive encrypted files."
            }
            4 -> {
                viewModel.errorMessage.value = "Could not create share link"
            }
            5 -> {
                viewModel.folderFlow.value = false
            }
            6 -> {
                viewModel.errorMessage.value = "Offer declined"
            }
            7 -> {
                viewModel.errorMessage.value = "Could not decline this offer. Refresh and try again."
            }
            8 -> {
                // Resolves the message from app resources at invocation time and passes it, with a
                // fixed tag string and true, to handleSentryError.
                viewModel.handleSentryError(viewModel.appContext.getString(R.string.files_own_decline_already_approved), "decline_already_approved", true)
            }
            9 -> {
                val string = viewModel.appContext.getString(R.string.files_own_decline_deny_failed)
                // The same resolved text goes to both tokenFlow and errorMessage.
                viewModel.tokenFlow.value = string
                viewModel.errorMessage.value = string
            }
            10 -> {
                viewModel.shareLinkState.value = false
                viewModel.enabledFlow.value = false
            }
            11 -> {
                viewModel.handleSentryError(viewModel.appContext.getString(R.string.files_own_decline_discard_failed), "decline_discard_failed", true)
            }
            12 -> {
                // The shared link list is emptied before the error text is set, so no earlier
                // entries remain shown with it.
                viewModel.sharedLinks.value = emptyList()
                viewModel.errorMessage.value = "Could not refresh contacts"
            }
            13 -> {
                viewModel.busyState.value = false
            }
            14 -> {
                viewModel.shareLinkState.value = false
            }
            15 -> {
                viewModel.errorMessage.value = "File saved"
            }
            16 -> {
                viewModel.errorMessage.value = "Could not save this file"
            }
            17 -> {
                viewModel.busyState.value = false
            }
            18 -> {
                viewModel.busyState.value = false
            }
            else -> {
                // The text is picked when the callback is invoked, so it follows isWaitingForWifi
                // at that moment rather than when the callback was built.
                viewModel.errorMessage.value = if (viewModel.fileRepository.isWaitingForWifi()) {
                    "Added to Outbox — waiting for Wi-Fi"
                } else {
                    "Sent — delivery status is in Outbox"
                }
            }
        }
    }
}
