/*
 * Fetches the caller's own contact-clipboard key set through the holder's current API, scoped to
 * the request's account session.
 */
package com.pritabex.app.data.repository

private class ContactClipboardOwnKeySetFetcher(
        private val holder: ApiHolder,
        private val request: ApprovalRequest,
    ) {
        suspend operator fun invoke() =
            holder.api.getContactClipboardOwnKeySet(session = request.account)
    }
