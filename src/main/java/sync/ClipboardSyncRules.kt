package sync

import app.auth.Account
import com.pritabex.app.data.model.ClipboardPublishResponse
import com.pritabex.app.data.repository.AccountKeyStatus
import com.pritabex.app.data.repository.KeyResult
import com.pritabex.app.data.repository.PublishStatus
import retrofit2.Response

object ClipboardSyncRules {
    /** The key state belongs to this session: same user, device, epoch and relay. */
    fun sameIdentity(session: Account, keyIdentity: Account): Boolean = session == keyIdentity

    /**
     * A stored item gives its event id. 401 is a session problem and 403 means the relay refuses
     * clipboard sync for this device (terminal); anything else may be retried.
     */
    fun toPublishStatus(response: Response<*>): KeyResult {
        val body = response.body() as? ClipboardPublishResponse
        return when {
            response.isSuccessful && body != null -> KeyResult(body.eventId, PublishStatus.Published)
            response.code() == 401 -> KeyResult(null, PublishStatus.TransientFailure, reason = "session_expired",
                keyStatus = AccountKeyStatus.SessionUnavailable)
            response.code() == 403 -> KeyResult(null, PublishStatus.TerminalDisabled, reason = "clipboard_disabled")
            else -> KeyResult(null, PublishStatus.TransientFailure, reason = "http_${response.code()}")
        }
    }
}
