package com.pritabex.app.data.repository

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.State
import app.auth.Account
import app.auth.AuthSessionSnapshot
import app.trust.ClipboardKeysetStore
import app.ui.components.PaywallResult
import app.ui.files.ContactHolder
import app.ui.files.FilesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation

/**
 * Two forms. The contact send dialog's confirm: uris go to recipientUserId under host's request for
 * owner ([FilesViewModel.sendToContact]). The undo snackbar of one key held in a [ClipboardKeysetStore]
 * ([app.ui.components.KeyCollector]).
 */
class ManualTransferSuspendLambda private constructor(
    private val body: suspend (CoroutineScope) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    @Suppress("UNCHECKED_CAST")
    constructor(
        context: Context,
        recipientUserId: String,
        uris: List<Any?>,
        host: ContactHolder,
        viewModel: FilesViewModel,
        @Suppress("UNUSED_PARAMETER") continuation: Continuation<*>?,
        connection: AuthSessionSnapshot,
        owner: Account,
    ) : this({ scope ->
        viewModel.sendToContact(scope, context, owner, uris as List<Uri>, host, connection, recipientUserId, recipientUserId)
    })

    /**
     * Shows [messageState]'s message for [key] with the undo action [message] (while [visibleState]
     * holds; a close button while [showState] holds). Undo drops the held commit; any other end,
     * including this job being cancelled by a newer key or by the screen leaving, runs it in
     * [actionScope], which outlives the snackbar. No message commits at once.
     */
    constructor(
        cache: ClipboardKeysetStore,
        messageState: State<PaywallResult?>,
        key: Any?,
        snackbarHostState: SnackbarHostState,
        showState: State<Boolean>,
        actionScope: CoroutineScope,
        visibleState: State<Boolean>,
        message: String,
    ) : this({
        var undone = false
        try {
            val text = key?.let { messageState.value?.messageFor(it) }
            if (text != null) {
                val result = snackbarHostState.showSnackbar(
                    text,
                    message.takeIf { visibleState.value },
                    showState.value,
                    SnackbarDuration.Short,
                )
                undone = result == SnackbarResult.ActionPerformed
            }
        } finally {
            if (key != null) {
                if (undone) cache.unregisterCommitter(key) else actionScope.launch { cache.removeCommitter(key) }
            }
        }
    })

    override suspend fun invoke(scope: CoroutineScope) = body(scope)
}
