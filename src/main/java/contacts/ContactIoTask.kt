package contacts

import app.clipboard.ClipboardViewModel
import com.pritabex.app.data.repository.ContactClipboardResult
import com.pritabex.app.data.repository.SendFailure
import com.pritabex.app.data.repository.SendSuccess
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** What a clip is sent as, under the name androidx.room.f_2 uses for it. */
typealias ClipboardPayload = app.clipboard.ClipboardPayload

/**
 * The IO work of androidx.room.f_2's clipboard cases; [kind] 0 loads the recipient devices (as
 * ClipboardViewModel.refreshDevices does) with the ids of those that take clipboards, kind 1 checks the contact [key] before a send.
 */
class ContactIoTask(
    private val viewModel: ClipboardViewModel,
    private val key: String,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = when (kind) {
        0 -> {
            val deviceRepository = viewModel.deviceRepository
            deviceRepository.refreshCurrentDevices()
            val recipients = deviceRepository.devices.value.filter { !it.isRevoked && !it.isCurrentDevice }
            Pair(recipients, recipients.filter { it.clipboardEnabled }.mapTo(linkedSetOf()) { it.deviceId })
        }
        // The contact's key set is looked up (and trusted on first use) as ClipboardViewModel.sendToContact does.
        else -> when (val security = viewModel.contactClipboardTransfer.resolveSecurity(key)) {
            is ContactClipboardResult.Pending -> SendFailure(security.reasonCode, security.retryable)
            else -> SendSuccess(security)
        }
    }
}
