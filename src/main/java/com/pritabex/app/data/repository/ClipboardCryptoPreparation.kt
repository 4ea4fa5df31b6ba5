package com.pritabex.app.data.repository

/**
 * Either field may be null, and this type enforces no combination of the two.
 */
internal data class ClipboardCryptoPreparation(
    val session: RemoteFilesController?,
    val holdReason: AccountKeyStatus?,
)
