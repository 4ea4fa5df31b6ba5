/*
 * Rebuilds a publish request from a stored pending entry field by field. The entry's fields go in
 * unchanged, except that recipients are copied into a new list, so the resend carries the same
 * event id.
 */
package requests

import app.auth.ScopeEntry
import com.pritabex.app.data.model.ClipboardPublishRequest

object PublishRequests {
    /** The request that resends a stored pending publish as it was sealed. */
    fun fromPending(pending: ScopeEntry): ClipboardPublishRequest =
        ClipboardPublishRequest(
            deviceId = pending.deviceId,
            contentType = pending.contentType,
            text = pending.text,
            payloadBase64 = pending.payloadBase64,
            encrypted = pending.encrypted,
            clientEventId = pending.clientEventId,
            keyVersion = pending.keyVersion,
            recipientDeviceIds = pending.recipientDeviceIds.toList(),
        )
}
