package com.pritabex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import app.auth.DeviceKeyStore
import app.auth.EncryptedSessionStore
import app.trust.ContactClipboardKeyStore
import app.trust.ownFileApprovalPreferences
import com.pritabex.app.data.api.PritaBexApi
import java.util.Collections

/**
 * Approval of this account's own file keys: the approval records kept in their encrypted store,
 * and the key custody the approved keys go to.
 */
class FileApprovalRepository(
    val api: PritaBexApi,
    val sessionStore: EncryptedSessionStore,
    val deviceKeyStore: DeviceKeyStore,
    val keyRegistry: ContactClipboardKeyStore,
    val context: Context,
) {
    /** Storage keys whose last write failed and could not be put back. */
    val blockedStorageKeys: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    fun approvalPreferences(): Result<SharedPreferences> = ownFileApprovalPreferences(context)
}
