package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ManualTransferEncryptedManifest

/** A contact's envelope stored in the inbox: the trust it was accepted under and its manifest. */
data class ContactInboxResult(val decision: ContactTrustDecision, val manifest: ManualTransferEncryptedManifest)
