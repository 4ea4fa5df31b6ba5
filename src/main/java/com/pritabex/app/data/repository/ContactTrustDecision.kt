package com.pritabex.app.data.repository

import app.trust.ContactTrustScope
import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet

/**
 * The trust decided for one contact: the mode, the scope it was looked up under, this account's
 * local key set, the contact's key set, the key set to pin on first use (null once pinned) and
 * the trust record revision it was pinned under (0 before).
 */
data class ContactTrustDecision(
    val trustMode: ContactTrustMode,
    val scope: ContactTrustScope,
    val local: ContactClipboardLocalKeySet,
    val publicKeySet: ContactClipboardPublicKeySet?,
    val firstUseKeySet: ContactClipboardPublicKeySet?,
    val revision: Long,
)
