package com.pritabex.app.data.repository

import android.content.Context
import android.net.Uri
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.ui.files.ContactHolder
import app.ui.files.FilesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The contact send dialog's confirm: [uris] go to [recipientUserId] under [host]'s request for
 * [owner] ([FilesViewModel.sendToContact]).
 */
class ManualTransferSuspendLambda(
    private val context: Context,
    private val recipientUserId: String,
    private val uris: List<Any?>,
    private val host: ContactHolder,
    private val viewModel: FilesViewModel,
    @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
    private val connection: AuthSessionSnapshot,
    private val owner: Account,
) : suspend (CoroutineScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.sendToContact(scope, context, owner, uris as List<Uri>, host, connection, recipientUserId, recipientUserId)
    }
}
