package com.pritabex.app.data.repository

import app.auth.Account

/**
 * Forgets the file-key confirmation kept pending for [account] (its security codes did not match
 * and the user declined it), so it can no longer be confirmed; another account's stays.
 */
fun ContactClipboardKeyRepository.declinePendingConfirmation(account: Account) {
    val stored = tokenStore.prefs.getString(PENDING_KEY, null) ?: return
    val pending = runCatching { com.google.gson.JsonParser.parseString(stored).asJsonObject }.getOrNull()
    if (pending == null || ContactClipboardKeyRepository.stringField(pending, "account") == account.id) {
        tokenStore.prefs.edit().remove(PENDING_KEY).commit()
    }
}
