/*
 * Wraps a call to the owner's createShareLink as a suspend function of an Account, passing the
 * captured arguments and sending every callback value through callback.
 */
package com.pritabex.app.data.repository

import android.net.Uri
import app.auth.Account

internal class ClipSaveLambda(
    private val owner: ShareLinkRepository,
    private val uri: Uri,
    private val text: String,
    private val flags: Int,
    private val deviceId: Int?,
    private val callback: (Any?) -> Any?,
) : suspend (Account) -> Result<Any?> {
    override suspend fun invoke(session: Account): Result<Any?> {
        return owner.createShareLink(uri, text, session, flags, deviceId) { callback(it) }
    }
}
