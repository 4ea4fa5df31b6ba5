package requests

import app.auth.ScopeEntry
import com.pritabex.app.data.model.ClipboardPublishRequest

object PublishRequests {
    /** The request that resends a stored pending publish as it was sealed. */
    fun fromPending(pending: ScopeEntry): ClipboardPublishRequest =
        ClipboardPublishRequest(
            deviceId = pending.device,
            contentType = pending.type,
            text = pending.text,
            payloadBase64 = pending.payload,
            encrypted = pending.encrypted,
            clientEventId = pending.id,
            keyVersion = pending.keyVersion,
            recipientDeviceIds = pending.recipients.toList(),
        )
}
