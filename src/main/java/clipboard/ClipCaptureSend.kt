package clipboard

import app.clipboard.ClipboardPayload
import app.clipboard.SendClipboardCoroutine
import capture.CapturedClip
import com.pritabex.app.data.repository.ClipboardSender
import com.pritabex.app.data.repository.DeliveryStatus
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/** The contact clipboard send, under the name the first commit's merged lambdas use for it. */
val ClipboardViewModel.clipboardSender: ClipboardSender get() = contactClipboardTransfer

/**
 * Sends a captured [payload] to the selected devices as [ClipboardViewModel.send] does once it has read
 * the clipboard, and returns when the send is done.
 */
suspend fun ClipboardViewModel.sendInline(payload: ClipboardPayload) {
    val owner = tokenStore.currentIdentity() ?: return
    val recipients = uiState.value.selectedRecipientDeviceIds
    uiState.update {
        it.copy(
            isPublishing = true, errorMessage = null, sendIssue = null, sendStatus = DeliveryStatus.Sending,
            recipientDeliveryStates = recipients.associateWith { DeliveryStatus.Sending },
        )
    }
    coroutineScope { SendClipboardCoroutine(this@sendInline, owner, recipients, payload, UUID.randomUUID().toString(), Ref.BooleanRef())(this) }
}

/** Sends a captured image as it is, and releases it afterwards. */
suspend fun ClipboardViewModel.sendRaw(data: CapturedClip) = data.use { sendInline(it.payload) }

/** Holds [offer] as the pending offer; a previous one is released. */
fun ClipboardViewModel.setPendingOffer(offer: PendingOffer?) {
    pendingOffer?.clip?.close()
    pendingOffer = offer
}

/** A prepared offer waits for the user to choose its recipients. */
fun ClipboardViewModel.onOfferPrepared() = openRecipientPicker()

/** A fresh id for an offer. */
fun app.clipboard.ClipboardViewModel.Companion.newOfferId(): String = UUID.randomUUID().toString()

/** The capture's busy flag is the one the send sets while it reads the clipboard. */
fun ClipboardUiState.copy(isCapturing: Boolean): ClipboardUiState = copy(isPreparingImage = isCapturing)
