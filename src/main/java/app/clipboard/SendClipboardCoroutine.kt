/*
 * Sends one clipboard payload to a chosen set of devices and mirrors each stage of the send into
 * the view model's UI state. The flow first checks that every chosen device is ready, then
 * publishes by payload kind and marks the shared completion flag. It then waits for per-device
 * deliveries and turns the final status into success flags, a retry or an error message. Ownership
 * of the account is checked before and after each suspending step, so a send begun under another
 * account never overwrites current state. The completion flag decides both the wording of late
 * failures and whether the publishing flag is reset at the end.
 */
package app.clipboard

import app.analytics.api.Analytics
import app.auth.Account
import app.clipboard.crypto.logWithDefaults
import app.coroutines.CoroutineScopeHolder
import app.delivery.DeliveryOutcomes
import app.errors.describe
import app.trust.TrustGraphProcessor
import com.pritabex.app.R
import com.pritabex.app.data.repository.DeliveryStatus
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException

/**
 * Runs one send for one account; the completed ref is supplied from outside, so its value is
 * visible to the caller after the send finishes or fails.
 */
internal class SendClipboardCoroutine(
    private val viewModel: ClipboardViewModel,
    private val account: Account,
    private val deviceIds: Set<String>,
    private val payload: ClipboardPayload,
    private val conversationId: String,
    private val completed: Ref.BooleanRef,
) {
    private fun resetState() {
        viewModel.pushState(
            viewModel.uiState.value.copy(
                isPublishing = false,
            )
        )
    }

    private suspend fun sendFlow() {
        try {
            // An early return here leaves completed false, so the finally block in invoke still
            // clears isPublishing.
            if (!viewModel.isCurrentOwner(account)) return
            val cached = TrustGraphProcessor.readyDevices(
                viewModel.tokenStore.currentKeys(),
                viewModel.uiState.value.recipientDevices,
            )
            val cachedIds = cached.mapTo(mutableSetOf()) { it.deviceId }
            // Every chosen id must be among the ready devices: with deviceIds {A, B} and only A
            // ready, B is missing, so all chosen devices are marked Failed and nothing is
            // published.
            if (deviceIds.any { it !in cachedIds }) {
                val message = "A selected device is unavailable or not ready for encrypted clipboard \u2014 refresh and try again. [recipient_unavailable]"
                viewModel.pushState(
                    viewModel.uiState.value.copy(
                        sendIssue = message,
                        errorMessage = if (viewModel.uiState.value.recipientPickerOpen) null else message,
                        sendStatus = DeliveryStatus.Failed,
                        recipientDeliveryStates = deviceIds.associateWith { DeliveryStatus.Failed },
                    )
                )
                return
            }
            // Rich content goes through publishRichBundle, text is sent as UTF-8 bytes with type
            // text/plain, and images as PNG bytes with type image/png.
            val clipboardId = when (val content = payload) {
                is ClipboardPayload.RichContent -> {
                    viewModel.clipboardRepository.publishRichBundle(
                        content.content,
                        deviceIds,
                        conversationId,
                    )
                }

                is ClipboardPayload.TextValue -> {
                    viewModel.clipboardRepository.sendEncrypted(
                        "text/plain",
                        content.value.toByteArray(Charsets.UTF_8),
                        deviceIds,
                        conversationId,
                        richPayload = null,
                    )
                }

                is ClipboardPayload.ImageContent -> {
                    viewModel.clipboardRepository.sendEncrypted(
                        "image/png",
                        content.pngBytes,
                        deviceIds,
                        conversationId,
                        richPayload = null,
                    )
                }
            }
            val appContext = viewModel.appContext
            // Publishing suspends, so ownership is checked again before its result is applied.
            if (!viewModel.isCurrentOwner(account)) return
            if (clipboardId == null) {
                // A null id means publishing was not confirmed; the pending entry's own
                // description for this conversation is preferred, with a fixed message as the
                // fallback.
                val pendingError = viewModel.clipboardRepository.currentPending(conversationId)?.describe(appContext)
                    ?: "Clipboard sending could not be confirmed. Check the sign-in session and connection, then retry. [publish_unconfirmed]"
                viewModel.pushState(
                    viewModel.uiState.value.copy(
                        sendIssue = pendingError,
                        errorMessage = if (viewModel.uiState.value.recipientPickerOpen) null else pendingError,
                        sendStatus = DeliveryStatus.Failed,
                        recipientDeliveryStates = deviceIds.associateWith { DeliveryStatus.Failed },
                    )
                )
                return
            }

            viewModel.deviceRepository.recordRecentSend(deviceIds)
            val sendLabel = viewModel.uiState.value.recipientDevices
                .filter { it.deviceId in deviceIds }
            // Clearing the pending request fields and setting completed before the summary is
            // pushed means an exception from here on is reported as sent but unconfirmed, and
            // invoke no longer resets the publishing flag.
            viewModel.pendingRequestId = null
            viewModel.pendingSourceDeviceId = null
            viewModel.pendingRecipientOwnerGeneration = null
            completed.element = true
            viewModel.pushState(
                withSentSummary(
                    viewModel.uiState.value,
                    summarizeRecipients(appContext.getString(R.string.devices_unknown_device), sendLabel),
                )
            )
            viewModel.retryPending()
            // The id is non-null here because the null case returned above.
            val delivery = viewModel.clipboardRepository.awaitDeliveries(
                clipboardId as Long,
                deviceIds,
                24,
                500L,
            )
            if (!viewModel.isCurrentOwner(account)) return
            // This is read before the next push clears isPublishing, so it reflects whether the
            // picker or publishing view was showing when the wait ended.
            val displayDelivery = viewModel.uiState.value.recipientPickerOpen || viewModel.uiState.value.isPublishing
            val finalStatus = delivery.status
            val deliveries = delivery.rows
            // The picker shows each device's delivery, and the send is no longer in flight.
            viewModel.pushState(
                viewModel.uiState.value.copy(
                    isPublishing = false,
                    sendStatus = finalStatus,
                    recipientDeliveryStates = deliveries.associate { it.deviceId to it.state },
                )
            )

            // Only a full delivery clears the conversation's matching pending entries and resets
            // the transfer status.
            if (finalStatus == DeliveryStatus.Delivered) {
                viewModel.clipboardRepository.clearMatching(conversationId)
                viewModel.transferStatus = TransferStatus(0, false)
                val stored = DeliveryOutcomes.isRichStored(deliveries, isRich = payload is ClipboardPayload.RichContent)
                val historyUnavailable = DeliveryOutcomes.isHistoryUnavailable(deliveries, isRich = payload is ClipboardPayload.RichContent)
                // The success banner is set only when rich storage or missing history is
                // confirmed; otherwise the state pushed above is all that is shown.
                if (stored || historyUnavailable) {
                    viewModel.pushState(
                        viewModel.uiState.value.copy(
                            publishSuccess = true,
                            publishPlainTextFallback = stored,
                            publishFormatUnconfirmed = historyUnavailable,
                        )
                    )
                }
                // runCatching keeps an analytics failure from reaching the catch below, where it
                // would be shown as an unconfirmed delivery.
                runCatching {
                    Analytics.tracker.logWithDefaults(
                        "feature_used",
                        attrs = mapOf("feature" to "clipboard_send", "recipient_count" to deviceIds.size),
                    )
                }
                viewModel.retryPending()
            } else if (finalStatus == DeliveryStatus.Pending) {
                viewModel.retryPending()
            } else if (!displayDelivery) {
                val deliveryError = deliveryErrorMessage(finalStatus)
                viewModel.pushState(
                    viewModel.uiState.value.copy(
                        sendIssue = deliveryError,
                        errorMessage = deliveryError,
                        sendStatus = finalStatus,
                    )
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels instead of being reported as
            // an unconfirmed delivery.
            throw error
        } catch (error: Exception) {
            if (!viewModel.isCurrentOwner(account)) return
            // After a successful publish, a failure while the picker or publishing view is showing
            // leaves the state unchanged.
            if (completed.element && (viewModel.uiState.value.recipientPickerOpen || viewModel.uiState.value.isPublishing)) return
            val pickerOpen = viewModel.uiState.value.recipientPickerOpen
            // The wording tells apart a failure after publishing, where history should be checked,
            // from one before it, where a retry is needed.
            val deliveryMessage = if (completed.element) {
                "Clipboard sent, but delivery could not be confirmed. Check the history for its state. [delivery_unconfirmed]"
            } else {
                "Clipboard delivery is unconfirmed. Retry to check the existing send. [delivery_unconfirmed]"
            }
            viewModel.pushState(
                viewModel.uiState.value.copy(
                    sendIssue = if (pickerOpen) null else deliveryMessage,
                    errorMessage = if (pickerOpen) null else deliveryMessage,
                    sendStatus = DeliveryStatus.Unconfirmed,
                )
            )
        }
    }

    /**
     * Runs the whole send; resetState runs on every exit, including cancellation, unless the
     * publish step has set completed.
     */
    suspend operator fun invoke(scope: CoroutineScopeHolder) {
        try {
            sendFlow()
        } finally {
            // The publishing flag stays set once the send went through.
            if (!completed.element) resetState()
        }
    }
}
