/*
 * DeferredAction packs a small integer selector and two untyped slots into one no-argument
 * callable, so one object type can be handed to code that runs it later. Each call to invoke
 * switches on kind, casts target and argument to the types that branch expects, and then does one
 * thing: updates a view model's state, writes to a clipboard, starts an intent, or forwards to a
 * repository or service call. The object holds no state of its own. Each invocation re-reads the
 * current values of the view model or state holder it was given, so running it late acts on
 * whatever is current at that moment.
 */
package app.transfer

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.viewModelScope
import app.clipboard.Base64Encoder
import app.clipboard.ClipboardItem
import app.clipboard.ClipboardUiState
import app.clipboard.ContactClipboardViewModel
import app.clipboard.FileSink
import app.ui.compose.DeviceViewModel
import app.ui.files.ActionScope
import app.ui.files.FilesViewModel
import app.ui.files.LaunchGate
import app.ui.files.isBusy
import com.pritabex.app.R
import com.pritabex.app.data.api.dto.CreateContactInviteResponseDto
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.model.PendingJoinRequest
import com.pritabex.app.data.model.ShareLinkSummary
import com.pritabex.app.data.repository.ChunkMetadata
import com.pritabex.app.data.repository.DownloadTarget
import com.pritabex.app.data.repository.FailureResult
import com.pritabex.app.data.repository.HandoffStatus
import com.pritabex.app.data.repository.IdentityRepairResult
import com.pritabex.app.data.repository.RecoveredClipboardNotice
import com.pritabex.app.data.repository.RepositoryFailure
import com.pritabex.app.data.repository.RepositoryMarkerFive
import com.pritabex.app.data.repository.SecureShareImportMetadata
import com.pritabex.app.data.repository.ServiceSuccess
import com.pritabex.app.data.repository.SyncSuccess
import com.pritabex.app.service.ShareReceiverActivity
import com.pritabex.app.service.SyncForegroundService
import com.pritabex.app.service.SyncWorker
import io.sentry.Sentry
import io.sentry.SentryLevel
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Deferred callback; [kind] selects the action run on [target] with [argument]. */
class DeferredAction(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Function0<Any?> {
    /**
     * Each kind casts target and argument to fixed types. A wrong pairing throws
     * ClassCastException. Kinds 23 and 27 return a value, and most other kinds return Unit.
     */
    override fun invoke(): Any? = when (kind) {
        // The lambda in argument is handed to runInForeground together with the service, and that
        // call's result is passed back as the result of invoke.
        0 -> SyncForegroundService.runInForeground(target as SyncForegroundService, argument as () -> Any?)
        // The roles are swapped here compared with most kinds: the worker is in argument and the
        // coroutine context is in target.
        1 -> (argument as SyncWorker).recordFailedDelivery(target as CoroutineContext)
        2 -> {
            val item = target as ClipboardItem
            val selectedItem = argument as MutableState<ClipboardItem?>
            // The selection is cleared only when it equals the given item, so a different item
            // selected since then stays selected.
            if (selectedItem.value == item) selectedItem.value = null
            Unit
        }
        3 -> {
            // The suggested file name embeds the event id, so each event gets its own name.
            val event = argument as ClipboardRecentEvent
            (target as FileSink).launch("pritabex-${event.id}.png")
            Unit
        }
        4 -> {
            val viewModel = target as ContactClipboardViewModel
            val failure = argument as RepositoryFailure
            // describeError turns the repository failure into user-facing text, using the view
            // model's app context.
            val message = Base64Encoder.describeError(viewModel.appContext, failure)
            // The message fills the error field.
            viewModel.postState(
                viewModel.uiState.value.copy(
                    errorMessage = message,
                ),
            )
            Unit
        }
        5 -> {
            val viewModel = target as ContactClipboardViewModel
            // After the first cast, argument is smart-cast to RecoveredClipboardNotice, so the
            // second field read needs no cast.
            viewModel.postState(
                viewModel.uiState.value.copy(
                    publishSuccess = true,
                    publishPlainTextFallback = (argument as RecoveredClipboardNotice).plainFallback,
                    publishFormatUnconfirmed = argument.formatUnconfirmed,
                ),
            )
            Unit
        }
        6 -> {
            val viewModel = target as ContactClipboardViewModel
            val base = argument as ClipboardUiState
            val job = viewModel.viewModelScope.coroutineContext[Job]
            val refresh = viewModel.activeRefresh
            // isLoading is true only when the scope's job is still active, a refresh exists, and
            // that refresh belongs to the current owner. A refresh started for a previous account
            // therefore shows no spinner.
            val loading = job != null && job.isActive && refresh != null && viewModel.isCurrentOwner(refresh.owner)
            // Draft data is used only from a session of the current owner. Otherwise the lists are
            // emptied and the other draft fields become null.
            val activeDraft = viewModel.pendingSession?.takeIf {
                viewModel.viewModelScope.coroutineContext[Job]?.isActive == true && viewModel.isCurrentOwner(it.owner)
            }
            // Unlike kinds 4 and 5, which go through postState, this branch assigns uiState.value
            // directly, starting from the caller's base state rather than the current one.
            viewModel.uiState.value = base.copy(
                isLoading = loading,
                accountOwner = activeDraft?.owner,
                recentItems = activeDraft?.state?.recentItems.orEmpty(),
                recentApplies = activeDraft?.state?.recentApplies.orEmpty(),
                lastCursor = activeDraft?.state?.lastCursor,
                pendingEvent = activeDraft?.state?.pendingEvent,
                knownDevices = activeDraft?.state?.knownDevices.orEmpty(),
                currentDeviceId = activeDraft?.state?.currentDeviceId,
            )
            Unit
        }
        7 -> {
            ShareReceiverActivity.reviewSecureImport(target as Context, argument as SecureShareImportMetadata)
            Unit
        }
        8 -> {
            (target as (ChunkMetadata) -> Unit).invoke(argument as ChunkMetadata)
            Unit
        }
        9 -> {
            val result = argument as CreateContactInviteResponseDto
            val clipboardManager = target as ClipboardManager
            // The invite's join URL is placed on the Compose clipboard as plain annotated text.
            clipboardManager.setText(AnnotatedString(result.joinUrl))
            Unit
        }
        10 -> {
            val result = argument as CreateContactInviteResponseDto
            val context = target as Context
            // A plain-text ACTION_SEND intent carrying the join URL is wrapped in a chooser whose
            // title is the share-invite string.
            context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, result.joinUrl) }, context.getString(R.string.contacts_share_invite)))
            Unit
        }
        11 -> {
            (target as ClipboardManager).setText(AnnotatedString(argument as String)); Unit
        }
        12 -> {
            val viewModel = target as DeviceViewModel
            val context = argument as Context
            // The platform clipboard service can be null, and in that case the safe call copies
            // nothing.
            val copy: (String) -> Unit = { text ->
                context.getSystemService(android.content.ClipboardManager::class.java)
                    ?.setPrimaryClip(ClipData.newPlainText(null, text))
            }
            val pending = viewModel.pendingCopy
            // A copy that no longer applies clears the pending request.
            if (pending != null && !viewModel.repository.copyIfCurrent(pending) { text -> copy(text) }) {
                viewModel.pendingCopy = null
                viewModel.pendingCopyState.value = null
            }
            Unit
        }
        13 -> {
            (argument as MutableState<PendingJoinRequest?>).value = target as PendingJoinRequest
            Unit
        }
        14 -> {
            val viewModel = target as DeviceViewModel
            val incoming = argument as HandoffStatus
            // The request id is set before the coroutine is launched. A second tap that arrives
            // before the approval finishes sees a non-null id and does nothing.
            if (viewModel.approvingRequestId.value == null) {
                viewModel.approvingRequestId.value = incoming.request
                viewModel.viewModelScope.launch { viewModel.approveJoinRequest(incoming) }
            }
            Unit
        }
        17 -> {
            val v = target as FilesViewModel
            // The organization is refreshed under the session lock, and only when the busy state
            // is false.
            if (!isBusy(argument as State<*>)) v.session.runLocked { v.updateOrganizationFromCurrentSession() }; Unit
        }
        18 -> {
            val v = target as FilesViewModel
            // The gate is cleared only if it is still the gate given here; a newer gate installed
            // since then is left in place.
            v.activeGate.compareAndSet(argument as LaunchGate, null)
            Unit
        }
        19 -> {
            val viewModel = target as FilesViewModel
            val copiedMessage = (argument as Context).getString(R.string.share_link_copied)
            viewModel.showMessage(copiedMessage)
            Unit
        }
        // The flag in argument is reset to false first, so it is cleared on every path below,
        // including the one that does nothing.
        20 -> {
            val v = target as FilesViewModel
            (argument as MutableState<Boolean>).value = false
            val expectedOwner = v.session.currentOwner()
            when {
                expectedOwner == null -> {
                    v.statusMessage.value = v.appContext.getString(R.string.files_setup_not_signed_in)
                    Unit
                }
                // Share links are listed only after setup was verified for the same owner who is
                // signed in now; a verification from another account falls through to the empty
                // branch.
                v.setupVerified.value && v.setupOwner == expectedOwner -> {
                    // runLocked returns an untyped value here, hence the Boolean cast.
                    if (v.session.runLocked { v.isSetupInProgress() } as Boolean) {
                        v.statusMessage.value = v.appContext.getString(R.string.files_setup_still_checking)
                    } else {
                        with(v) {
                            listShareLinks(expectedOwner)
                        }
                    }
                    Unit
                }
                else -> Unit
            }
        }
        21 -> {
            (target as (String) -> Unit).invoke(argument as String)
            Unit
        }
        22 -> {
            (target as (String) -> Unit).invoke((argument as ShareLinkSummary).id)
            Unit
        }
        23 -> {
            val viewModel = target as FilesViewModel
            val request = argument as ActionScope
            // Returns true only when the token recorded for this key equals the request's token.
            // For example, if pendingActions holds token 2 for a key, a request carrying token 1
            // gets false, so the older action knows it is stale.
            viewModel.pendingActions[request.key] == request.token
        }
        24 -> {
            val v = target as FilesViewModel
            val repaired = argument as IdentityRepairResult
            val prompt = v.statusMessage
            prompt.value =
                when (repaired) {
                    is ServiceSuccess<*> -> "Contact identity restored. Old keys were kept. Set up contact files, then retry."
                    is FailureResult -> {
                        // The failure code is appended to a fixed event name and sent to Sentry at
                        // warning level before the paused message is shown.
                        Sentry.captureMessage(
                            "android_files_identity_repair_paused:${repaired.code}",
                            SentryLevel.WARNING,
                        )
                        v.appContext.getString(R.string.files_repair_paused)
                    }
                }
            Unit
        }
        25 -> {
            val v = target as FilesViewModel
            val current = v.cachedResult.value
            // A failed result keeps the previous value.
            v.cachedResult.value = (argument as Result<*>).getOrDefault(current)
            Unit
        }
        26 -> {
            val payload = argument as RepositoryMarkerFive
            val viewModel = target as FilesViewModel
            // Any payload that is not a SyncSuccess, or one with null data or items, yields an
            // empty list.
            viewModel.remoteFiles.value = (payload as? SyncSuccess<*>)?.data?.items.orEmpty()
            Unit
        }
        27 -> {
            val appContext = target as Context
            val destination = argument as Uri
            // Returns the stream from openOutputStream, which can be null. The caller receives it
            // and is responsible for closing it.
            appContext.contentResolver.openOutputStream(destination)
        }
        28 -> {
            (target as FilesViewModel).reportError(argument as Exception, DownloadTarget.Upload, null)
            Unit
        }
        else -> {
            // Every kind without its own branch lands here, including 15 and 16. For example, a
            // count of 3 produces "3 file(s) added to Outbox".
            val viewModel = target as FilesViewModel
            val added = argument as Ref.IntRef
            val noun = "file(s) added to Outbox"
            viewModel.statusMessage.value = "${added.element} $noun"
            Unit
        }
    }
}
