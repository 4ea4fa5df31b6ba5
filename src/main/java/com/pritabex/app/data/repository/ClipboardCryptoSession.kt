/*
 * Holds one account's clipboard encryption settings (identity, account id, key version, an
 * optional account key and whether end-to-end encryption is on) and writes toString, hashCode and
 * equals by hand.
 */
package com.pritabex.app.data.repository

import app.auth.Account

class ClipboardCryptoSession(
    val identity: Account,
    val accountId: String,
    val keyVersion: Int,
    val accountKey: ByteArray?,
    val e2eEnabled: Boolean,
) {
    /**
     * Prints every field except the key bytes, which show only as null or a placeholder, so the
     * key never appears in this text.
     */
    override fun toString(): String =
        "ClipboardCryptoSession(identity=$identity, accountId=$accountId, keyVersion=$keyVersion, " +
            "accountKey=${if (accountKey == null) "null" else "<hidden>"}, e2eEnabled=$e2eEnabled)"

    override fun hashCode(): Int {
        var result = identity.hashCode()
        result = 31 * result + accountId.hashCode()
        result = 31 * result + keyVersion
        // A null key adds 0; otherwise the array's contents feed the hash, and each field is
        // folded in with the usual 31 multiplier.
        result = 31 * result + (accountKey?.contentHashCode() ?: 0)
        result = 31 * result + e2eEnabled.hashCode()
        return result
    }

    // The account key is compared by reference.
    override fun equals(token: Any?): Boolean =
        when {
            this === token -> true
            token !is ClipboardCryptoSession -> false
            else -> identity == token.identity && accountId == token.accountId &&
                keyVersion == token.keyVersion && accountKey == token.accountKey &&
                e2eEnabled == token.e2eEnabled
        }

}
