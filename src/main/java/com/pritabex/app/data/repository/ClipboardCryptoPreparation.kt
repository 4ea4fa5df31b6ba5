/*
 * Pairs an optional clipboard crypto session with an optional account-key hold reason.
 */
package com.pritabex.app.data.repository

data class ClipboardCryptoPreparation(
    val session: ClipboardCryptoSession?,
    val holdReason: AccountKeyStatus?,
)
