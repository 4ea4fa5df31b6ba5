package com.pritabex.app.data.repository

import app.auth.Account
import app.clipboard.RichContent
import capture.CapturedClip
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Sends the captured [clip] to the contact [contactId] for [session] as ClipboardViewModel.sendToContact
 * does: the contact's key set is looked up first, then the clip is sealed and posted as an offer.
 */
class SendClipTask(
    private val sender: ClipboardSender,
    private val session: Account,
    private val contactId: String,
    private val clip: CapturedClip,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<Any?>?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // Contacts take text offers only (sendToContact seals a text bundle), so an image is not sent.
        val bundle = (clip.payload as? RichContent)?.bundle ?: return SendFailure("clipboard_nothing_to_send", false)
        val security = sender.resolveSecurity(contactId)
        if (security is ContactClipboardResult.Pending) return SendFailure(security.reasonCode, security.retryable)
        return when (val result = sender.createContactClipboardOffer(session, contactId, bundle)) {
            is ServiceSuccess<*> -> SendSuccess(result.value)
            is FailureResult -> SendFailure(result.code, result.retryable)
        }
    }
}
