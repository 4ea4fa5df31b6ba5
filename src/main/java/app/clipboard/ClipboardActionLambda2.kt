/*
 * Runs one of eight screen actions or checks, chosen by caseIndex, from a single function object
 * whose five untyped slots are cast to the types each case expects. The secondary constructors put
 * their arguments into the slots in the order the matching cases read them. The action cases hand
 * work to view models, through tokenStore.runLocked, coroutines launched in viewModelScope, a
 * picker launcher or handleJoinInput, and return Unit. Case 1 and the default case return a
 * Boolean instead.
 */
package app.clipboard

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.k0_2
import androidx.lifecycle.viewModelScope
import app.auth.Account
import app.trust.ClipboardSnapshot
import app.clipboard.crypto.handleJoinInput
import app.contacts.Contact
import app.images.PendingImageCopy
import app.incoming.IncomingState
import app.join.JoinViewModel
import app.launchers.PickerLauncher
import app.transfer.DeferredAction
import app.ui.files.ConnectionLookup
import app.ui.files.ContactFilePickerIntent
import app.ui.files.ContactHolder
import app.ui.files.FilesActionLambda
import app.ui.files.FilesViewModel
import app.ui.files.ShareLinkPickerEpisode
import app.ui.files.ShareLinkPickerSelection
import app.ui.files.syncState
import app.ui.remotefiles.BrowseTarget
import app.ui.remotefiles.DownloadCleanupLambda
import app.ui.remotefiles.FileList
import app.ui.remotefiles.RemoteFilesViewModel
import com.pritabex.app.R
import com.pritabex.app.data.model.BrowseEntry
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.ManualTransferSuspendLambda
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Slot types differ by case: state holds a MutableState in cases 0 and 2, a JoinViewModel in case
 * 5 and a BrowseTarget in case 6.
 */
class ClipboardActionLambda2(
    private val target: Any?,
    private val callback: Any?,
    private val state: Any?,
    private val entry: Any?,
    private val extra: Any?,
    private val caseIndex: Int
) : () -> Any? {

    /**
     * Fits cases 2 to 4. The context goes into the entry slot and state1 into extra, which is
     * where those cases read the Context and their second state.
     */
    constructor(
        viewModel: FilesViewModel,
        callback: Any?,
        context: Context,
        state: MutableState<*>,
        state1: MutableState<*>,
        caseIndex: Int
    ) : this(viewModel, callback, state, context, state1, caseIndex)

    /**
     * Always builds case 6. onShow goes to callback, target to state, entry to entry and function
     * to extra, matching how that case unpacks them.
     */
    constructor(
        viewModel: RemoteFilesViewModel,
        target: BrowseTarget,
        entry: BrowseEntry,
        function: Function4<*, *, *, *, *>,
        onShow: Function1<*, *>
    ) : this(viewModel, onShow, target, entry, function, 6)

    override fun invoke(): Any? {
        return when (caseIndex) {
            // Copies a recent clipboard event. An unencrypted PNG, with the type matched ignoring
            // case, is copied only when a pending image copy exists. Other unencrypted events pass
            // their text to write. Encrypted events do nothing in either branch.
            0 -> {
                val clip = target as ClipboardRecentEvent
                val write = callback as (String) -> Unit
                val pendingImage = state as MutableState<PendingImageCopy?>
                val viewModel = entry as ContactClipboardViewModel
                val owner = extra as OwnedClipboardItem

                if (clip.contentType.equals(
                        "image/png",
                        ignoreCase = true
                    ) && !clip.encrypted) {
                    val copy = pendingImage.value
                    if (copy != null) {
                        val account = owner.owner
                        // The image copy runs under tokenStore.runLocked with a DeferredAction of
                        // kind 3. Its Boolean result is not used here.
                        val copyAction = DeferredAction(3, copy, clip)
                        viewModel.tokenStore.runLocked(
                            ImageCopyRequest(viewModel, account, clip, copyAction)
                        ) as Boolean
                    }
                } else if (!clip.encrypted) {
                    val text = clip.text
                    // An event with null text is skipped, so write is never called with nothing.
                    if (text != null) {
                        write(text)
                    }
                }
                Unit
            }
            // Reports whether the list on the current screen can scroll backward. Index 0 uses the
            // clips list, 1 the gallery and 2 the incoming list, but the incoming list counts only
            // while it has clips. Any other index gives false. For example, index 2 with no
            // incoming clips returns false even if that list could scroll.
            1 -> {
                val clips = target as LazyListState
                val gallery = callback as LazyListState
                val incomingList = state as LazyListState
                val screenIndex = entry as MutableIntState
                val incoming = extra as State<*>
                val index = screenIndex.intValue
                val clipsCanScroll = clips.canScrollBackward
                val galleryCanScroll = gallery.canScrollBackward
                val empty = (incoming.value as IncomingState).clips.isEmpty()
                val incomingCanScroll = incomingList.canScrollBackward
                when (index) {
                    0 -> clipsCanScroll
                    1 -> galleryCanScroll
                    2 -> !empty && incomingCanScroll
                    else -> false
                }
            }
            // Opens the share-link picker for all file types. It does so only when no episode is
            // running, no selection is waiting and tokenStore has a current identity; otherwise
            // the call does nothing.
            2 -> {
                val viewModel = target as FilesViewModel
                val pickerLauncher = callback as PickerLauncher
                val context = entry as Context
                val pickInProgress = state as MutableState<ShareLinkPickerEpisode?>
                val selection = extra as MutableState<ShareLinkPickerSelection?>

                val request = pickInProgress.value
                val picked = selection.value
                val account = viewModel.tokenStore.currentIdentity()
                // The episode records the account, the sync epoch at launch as a Long and a fresh
                // random UUID.
                val generation = (viewModel.syncState.epoch.value as Number).toLong()
                val launch = if (request == null && picked == null && account != null) {
                    ShareLinkPickerEpisode(
                        account,
                        generation,
                        UUID.randomUUID().toString()
                    )
                } else {
                    null
                }
                if (launch != null) {
                    // The episode is stored before launching, so a second call while the picker is
                    // open sees a request in progress and does nothing.
                    pickInProgress.value = launch
                    try {
                        pickerLauncher.launch(
                            arrayOf(
                                "*/*"
                            )
                        )
                    } catch (cancellation: Exception) {
                        // The state is cleared only if it still holds this episode, which leaves a
                        // newer episode untouched.
                        if (pickInProgress.value == launch) pickInProgress.value =
                            null
                        // Cancellation is rethrown after the cleanup so it still propagates. Any
                        // other failure becomes a user message.
                        if (cancellation is CancellationException) throw cancellation
                        val message = context.getString(R.string.files_msg_picker)
                        viewModel.showMessage(message)
                    }
                }
                Unit
            }
            // Starts the security action for a contact, using the account held in the state. The
            // Boolean state is set to false first, so it ends up false on both paths. A null
            // account, or one the view model does not own, shows the account security message.
            3 -> {
                val viewModel = target as FilesViewModel
                val key = callback as Contact
                val context = entry as Context
                val userMessage = state as MutableState<Account?>
                val accountContext = extra as MutableState<Boolean>

                val account = userMessage.value
                accountContext.value = false
                if (account != null && viewModel.isOwner(account)) {
                    val recipientUserId = key.userId
                    val progress = FilesViewModel.getOrCreateRequest(
                        viewModel,
                        account,
                        "security",
                        FilesActionLambda(viewModel, 18),
                        4
                    )
                    // When getOrCreateRequest returns null, nothing is launched.
                    if (progress != null) {
                        viewModel.viewModelScope.launch(
                            block = k0_2(viewModel, progress, recipientUserId, account, null, 15)
                        )
                    }
                } else {
                    val message = context.getString(R.string.files_msg_acct_security)
                    viewModel.showMessage(message)
                }
                Unit
            }
            // Sends the files picked for a contact. The URIs are captured first, then the pending
            // pick and the URI list are both cleared before the owner check, so a rejected or
            // empty pick leaves neither set.
            4 -> {
                val viewModel = target as FilesViewModel
                val targetClips = callback as ContactFilePickerIntent
                val context = entry as Context
                val urisState = state as MutableState<List<Any?>>
                val pendingPick = extra as MutableState<Any?>

                val uris = urisState.value
                pendingPick.value = null
                urisState.value = emptyList()
                val owner = targetClips.owner
                if (viewModel.isOwner(owner)) {
                    val recipientUserId = targetClips.recipientUserId
                    // With an empty list, or when the locked lookup finds no ContactHolder for the
                    // owner, the call ends without sending anything.
                    if (uris.isNotEmpty()) {
                        val host = viewModel.tokenStore.runLocked(
                            ConnectionLookup(viewModel, owner, 1)
                        ) as ContactHolder?
                        if (host != null) {
                            val connection = host.connection
                            // The transfer coroutine gets the application context rather than the
                            // caller's, plus the connection and owner taken from the lookup.
                            val applicationContext = context.applicationContext
                            viewModel.viewModelScope.launch(
                                block = ManualTransferSuspendLambda(
                                    applicationContext,
                                    recipientUserId,
                                    uris,
                                    host,
                                    viewModel,
                                    null,
                                    connection,
                                    owner
                                )
                            )
                        }
                    }
                } else {
                    val message = context.getString(R.string.files_msg_acct_contact_files)
                    viewModel.showMessage(message)
                }
                Unit
            }
            // Hides the software keyboard if there is one, then hands the callbacks, the join view
            // model and the enabled state to handleJoinInput.
            5 -> {
                val keyboardController = target as SoftwareKeyboardController?
                val onInput = callback as (String) -> Unit
                val joinViewModel = state as JoinViewModel
                val onDismiss = entry as (String) -> Unit
                val isEnabled = extra as State<Boolean>
                keyboardController?.hide()
                handleJoinInput(onInput, joinViewModel, onDismiss, isEnabled)
                Unit
            }
            // Starts a download for a browse entry. It needs a resolved session whose requests
            // value is a FileList containing the entry. The tap is ignored while the job in
            // pendingJob is still active, so this path starts at most one job at a time.
            6 -> {
                val viewModel = target as RemoteFilesViewModel
                val onShow = callback as Function1<*, *>
                val contact = state as BrowseTarget
                val current = entry as BrowseEntry
                val currentTarget = extra as Function4<*, *, *, *, *>
                val pair = viewModel.resolveSession(contact)
                if (pair != null) {
                    val (requests, generation) = pair
                    val repository = requests as? FileList
                    if (repository != null && current in repository.entries) {
                        val job = viewModel.pendingJob
                        if (job == null || !job.isActive) {
                            // The counter's new value is passed to the job; for example, a counter
                            // at 4 gives the job 5. pendingJobState already holds the entry path
                            // when the job starts.
                            viewModel.unusedCounter++
                            val counter = viewModel.unusedCounter
                            viewModel.pendingJobState.value = current.path
                            // The job is kept in pendingJob so the next call can check isActive.
                            viewModel.pendingJob = viewModel.viewModelScope.launch(
                                block = DownloadCleanupLambda(
                                    viewModel,
                                    generation,
                                    repository,
                                    current,
                                    currentTarget,
                                    onShow,
                                    counter,
                                    null
                                )
                            )
                        }
                    }
                }
                Unit
            }
            else -> {
                // Every other index returns true only when store and ready hold, the snapshot
                // equals expected, store and ready still hold on a second check, and allowed
                // holds. Evaluation stops at the first false. A null expected matches only a null
                // snapshot.
                val store = target as () -> Any?
                val ready = callback as () -> Boolean
                val snapshot = state as () -> Any?
                val expected = entry as ClipboardSnapshot?
                val allowed = extra as () -> Boolean
                (store.invoke() as Boolean) && ready() && snapshot() == expected &&
                    (store.invoke() as Boolean) && ready() && allowed()
            }
        }
    }
}
