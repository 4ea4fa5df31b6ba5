package com.pritabex.app.data.repository

import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.data.api.PritaBexApi

/** What [AccountApiCall] and [ContactClipboardOwnKeySetFetcher] call through: the API and the session store. */
interface ApiHolder {
    val api: PritaBexApi
    val tokens: EncryptedSessionStore
    /** The contact key custody a stale key set is checked against (ContactSyncLambda case 6). */
    val custodyStore: app.trust.ContactClipboardKeyStore
}

/** The account a contact clipboard approval runs for. */
interface ApprovalRequest {
    val account: Account
}
