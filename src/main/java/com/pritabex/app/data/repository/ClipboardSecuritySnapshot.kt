/*
 * Immutable value that pairs a contact's local trust state and trust scope with its local, remote
 * and candidate clipboard key sets and a trust revision number; any of the three key sets may be
 * null.
 */
package com.pritabex.app.data.repository

import com.pritabex.app.data.clipboard.ContactClipboardLocalKeySet
import com.pritabex.app.data.clipboard.ContactClipboardPublicKeySet
import app.trust.ContactTrustScope

data class ContactClipboardSecuritySnapshot(
    val trustState: LocalTrustState,
    val scope: ContactTrustScope,
    val localKeySet: ContactClipboardLocalKeySet?,
    val remoteKeySet: ContactClipboardPublicKeySet?,
    val candidateKeySet: ContactClipboardPublicKeySet?,
    val trustRevision: Long
) {
    override fun toString(): String =
        "ContactClipboardSecuritySnapshot(state=$trustState, scope=$scope, localKeySet=$localKeySet, remoteKeySet=$remoteKeySet, candidateKeySet=$candidateKeySet, trustRevision=$trustRevision)"
}
