/*
 * Routes one-argument UI and repository callbacks through a single Function1 whose behaviour is
 * picked by dispatchId: each instance is bound to a receiver, and invoke casts both the receiver
 * and the argument to the types that id expects before acting. Most settings cases write a
 * SharedPreferences key first and then mirror the same value into the view model's uiState, so the
 * stored preference and the shown state change together. The contact and folder cases hand the
 * work to a scheduled pending action or a coroutine launched in viewModelScope instead of acting
 * at once. Instances come from create or from the FilesViewModel constructor, which also supply
 * the owner class, name and signature that FunctionReferenceImpl reports for the reference.
 */
package com.pritabex.app.data.repository

import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.posthog.PostHog
import app.clipboard.ContactClipboardViewModel
import app.join.JoinViewModel
import app.join.SignInViewModel
import app.settings.DeleteStep
import app.settings.SettingsViewModel
import app.startup.StartupTask
import app.transfer.FlagUpdater
import app.ui.contacts.ContactAction
import app.ui.contacts.ContactActionTask
import app.ui.contacts.ContactInviteViewModel
import app.ui.contacts.ContactUndoKey
import app.ui.contacts.FolderInviteTask
import app.ui.contacts.pendingActions
import app.ui.contacts.schedule
import app.ui.contacts.undo
import app.ui.files.FilesViewModel
import app.ui.savedclips.ClipEditorState
import app.ui.savedclips.SavedClipsViewModel
import com.pritabex.app.data.db.CachedDevice
import com.pritabex.app.service.ShareReceiverActivity
import app.transfer.WorkScheduler
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch

/**
 * Bound function reference that forwards its single argument to one of several
 * receiver callbacks, selected by [dispatchId].
 */
class ReceiverCallbackAdapter(
    arity: Int,
    receiver: Any?,
    owner: Class<*>?,
    name: String?,
    signature: String?,
    flags: Int,
    @JvmField val dispatchId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    Function1<Any?, Any?> {

    /**
     * Binds id 13, undoRevokeShareLink, to the given FilesViewModel; create has no branch for 13,
     * so this constructor is what pairs that id with its matching FilesViewModel metadata.
     */
    constructor(viewModel: FilesViewModel?) : this(
        1,
        viewModel,
        FilesViewModel::class.java,
        "undoRevokeShareLink",
        "undoRevokeShareLink(Ljava/lang/String;)V",
        0,
        13,
    )

    /**
     * A receiver or argument that does not match the dispatchId fails with ClassCastException at
     * the cast, and any id not listed, negatives included, falls to the else branch, which expects
     * a CancellableContinuation receiver.
     */
    override fun invoke(argument: Any?) {
        when (dispatchId) {
            0 -> {
                val linkId = argument as String
                (receiver as ShareLinkRepository).reportRevokeResolution(linkId)
            }
            1 -> {
                val device = argument as CachedDevice
                (receiver as ShareReceiverActivity).selectTarget(device)
            }
            2 -> {
                val metadata = argument as SecureShareImportMetadata
                (receiver as SecureShareImportStore).removeExistingImport(metadata)
            }
            3 -> {
                val contactId = argument as String
                val viewModel = receiver as ContactClipboardViewModel
                val uiState = viewModel.uiState
                // While isSelectionLocked is set the tap is dropped; otherwise the chosen contact
                // replaces the previous one, so only one contact is selected at a time.
                if (!uiState.value.isSelectionLocked) {
                    viewModel.updateState(uiState.value.copy(selectedContactId = contactId))
                }
            }
            4 -> {
                val metadata = argument as SecureShareImportMetadata
                val viewModel = receiver as ContactClipboardViewModel
                viewModel.deleteSecureShareImport(metadata)
            }
            5 -> {
                val deviceId = argument as String
                val viewModel = receiver as ContactClipboardViewModel
                val uiState = viewModel.uiState
                val isSending = uiState.value.isSending
                val sendStatus = uiState.value.sendStatus
                // Recipients can only be changed while nothing is being sent or has been delivered.
                if (!isSending && sendStatus != SendStatus.Delivered) {
                    // Taking a mutable copy keeps the current state's set untouched, and the new
                    // set reaches the state only through copy.
                    val selected = uiState.value.selectedDeviceIds.toMutableSet()
                    // add returns false when the id is already present, so the same call selects
                    // or deselects: with {a, b} selected, passing b leaves {a}, while passing c
                    // gives {a, b, c}.
                    if (!selected.add(deviceId)) {
                        selected.remove(deviceId)
                    }
                    viewModel.updateState(uiState.value.copy(selectedDeviceIds = selected))
                }
            }
            6 -> {
                val contactUserId = argument as String
                val viewModel = receiver as ContactInviteViewModel
                // Removal is queued in pendingActions under a key of the contact id and Remove,
                // the same ContactUndoKey shape that id 10 passes to undo.
                viewModel.pendingActions.schedule(
                    ContactUndoKey(contactUserId, ContactAction.Remove),
                    ContactActionTask(viewModel, contactUserId, null, 1),
                )
            }
            7 -> {
                val contactUserId = argument as String
                val viewModel = receiver as ContactInviteViewModel
                // Same flow as removal, but keyed with Block, so an undo for one action on a
                // contact does not match the other.
                viewModel.pendingActions.schedule(
                    ContactUndoKey(contactUserId, ContactAction.Block),
                    ContactActionTask(viewModel, contactUserId, null, 0),
                )
            }
            8 -> {
                val folderId = argument as String
                val viewModel = receiver as ContactInviteViewModel
                // Launching in viewModelScope ties the folder task to the view model's lifetime,
                // so it is cancelled when the view model is cleared.
                viewModel.viewModelScope.launch(block = FolderInviteTask(viewModel, folderId, null, 1))
            }
            9 -> {
                val folderId = argument as String
                val viewModel = receiver as ContactInviteViewModel
                viewModel.viewModelScope.launch(block = FolderInviteTask(viewModel, folderId, null, 2))
            }
            // The key must equal the one used when the action was scheduled, both the contact id
            // and the action, for undo to find it.
            10 -> {
                val key = argument as ContactUndoKey
                (receiver as ContactInviteViewModel).pendingActions.undo(key)
            }
            11 -> (receiver as FilesViewModel).discardSecureShareImport(argument as SecureShareImportMetadata)
            12 -> (receiver as FilesViewModel).revokeShareLink(argument as String)
            13 -> (receiver as FilesViewModel).undoRevokeShareLink(argument as String)
            14 -> (receiver as JoinViewModel).updateInviteLink(argument as String)
            15 -> (receiver as SignInViewModel).updateCode(argument as String)
            16 -> {
                // The argument maps the current editor state to a new one, which lets callers
                // change any editor field without a separate method for each.
                @Suppress("UNCHECKED_CAST")
                val transform = argument as Function1<ClipEditorState, ClipEditorState>
                val viewModel = receiver as SavedClipsViewModel
                val uiState = viewModel.mutableUiState
                val editor = uiState.value.editor
                // With no editor open the transform is never invoked, and the call changes
                // nothing.
                if (editor != null) {
                    uiState.value = uiState.value.copy(editor = transform.invoke(editor))
                }
            }
            17 -> {
                val acknowledged = argument as Boolean
                val uiState = (receiver as SettingsViewModel).uiState
                // An acknowledgement that arrives after the logout dialog has closed is ignored,
                // so a stale tick cannot carry over to the next time the dialog opens.
                if (uiState.value.isLogoutDialogVisible) {
                    uiState.value = uiState.value.copy(logoutSavedClipsAcknowledged = acknowledged)
                }
            }
            18 -> {
                val acknowledged = argument as Boolean
                val uiState = (receiver as SettingsViewModel).uiState
                // Same guard as the logout case, keyed on the reset dialog being visible.
                if (uiState.value.isResetDialogVisible) {
                    uiState.value = uiState.value.copy(resetSavedClipsAcknowledged = acknowledged)
                }
            }
            19 -> {
                val acknowledged = argument as Boolean
                val uiState = (receiver as SettingsViewModel).uiState
                // Recorded only at the INFO step of account deletion.
                if (uiState.value.deleteAccountStep == DeleteStep.INFO) {
                    uiState.value = uiState.value.copy(deleteSavedClipsAcknowledged = acknowledged)
                }
            }
            20 -> {
                val email = argument as String
                val uiState = (receiver as SettingsViewModel).uiState
                // Each edit clears deleteError, so an error from an earlier attempt disappears as
                // soon as the user changes the email.
                uiState.value = uiState.value.copy(deleteEmail = email, deleteError = null)
            }
            21 -> {
                val code = argument as String
                val uiState = (receiver as SettingsViewModel).uiState
                // Clears deleteError for the same reason as the email field.
                uiState.value = uiState.value.copy(deleteCode = code, deleteError = null)
            }
            22 -> {
                val hidden = argument as Boolean
                val viewModel = receiver as SettingsViewModel
                // SharedPreferences.apply writes to disk asynchronously, while the uiState update
                // right after takes effect at once.
                viewModel.settings.preferences().edit().putBoolean("hide_notification_content", hidden).apply()
                val uiState = viewModel.uiState
                uiState.value = uiState.value.copy(hideNotificationContent = hidden)
            }
            23 -> {
                val enabled = argument as Boolean
                val viewModel = receiver as SettingsViewModel
                viewModel.settings.preferences().edit().putBoolean("device_presence_notifications", enabled).apply()
                val uiState = viewModel.uiState
                uiState.value = uiState.value.copy(devicePresenceNotificationsEnabled = enabled)
            }
            24 -> {
                val enabled = argument as Boolean
                val viewModel = receiver as SettingsViewModel
                val context = viewModel.context
                val settings = viewModel.settings
                // The preference is stored before any work is scheduled or cancelled, so the saved
                // setting and the scheduled work agree.
                settings.preferences().edit().putBoolean("auto_download_incoming_files", enabled).apply()
                val uiState = viewModel.uiState
                uiState.value = uiState.value.copy(autoDownloadIncomingFiles = enabled)
                if (enabled) {
                    // Scheduling passes the stored wifi-only setting, so the download work gets
                    // the current network constraint.
                    WorkScheduler.scheduleAutoDownload(context, settings.isWifiOnlyTransfers())
                } else {
                    // Turning the option off cancels the unique work by this name instead of
                    // leaving a queued download to run.
                    WorkManager.getInstance(context).cancelUniqueWork("pritabex_auto_download")
                }
            }
            25 -> {
                val enabled = argument as Boolean
                val viewModel = receiver as SettingsViewModel
                // The PostHog opt-in state follows the same boolean that is stored and shown, so
                // the three stay aligned.
                viewModel.settings.preferences().edit().putBoolean("analytics_enabled", enabled).apply()
                val uiState = viewModel.uiState
                uiState.value = uiState.value.copy(analyticsEnabled = enabled)
                if (enabled) {
                    PostHog.optIn()
                } else {
                    PostHog.optOut()
                }
            }
            26 -> {
                val allowed = argument as Boolean
                val viewModel = receiver as SettingsViewModel
                val settings = viewModel.settings
                // The UI asks whether mobile data is allowed, but the stored key records the
                // opposite: allowed = true writes wifi_only_transfers = false.
                val wifiOnly = !allowed
                settings.preferences().edit().putBoolean("wifi_only_transfers", wifiOnly).apply()
                val uiState = viewModel.uiState
                uiState.value = uiState.value.copy(mobileDataAllowed = allowed)
                val context = viewModel.context
                val flagUpdater = FlagUpdater(true, 0)
                val applicationContext = context.applicationContext
                val executor = ContextCompat.getMainExecutor(applicationContext)
                // The task is posted to the application's main executor, so it runs later on the
                // main thread rather than inside this call.
                executor.execute(StartupTask(applicationContext, executor, flagUpdater, 3))
                // Reschedule auto-download work so it picks up the new network constraint.
                if (settings.isAutoDownloadEnabled()) {
                    WorkScheduler.scheduleAutoDownload(context, wifiOnly)
                }
            }
            27 -> {
                val name = argument as String
                val uiState = (receiver as SettingsViewModel).uiState
                val state = uiState.value
                // Validation uses the trimmed text, while deviceNameDraft keeps exactly what was
                // typed.
                val trimmed = name.trim()
                // With "   " the trimmed length is 0, giving "Enter a device name"; with 51
                // non-blank characters it is over 50, giving "Use 50 characters or fewer"; with
                // "Phone" the error is null.
                uiState.value = state.copy(
                    deviceNameDraft = name,
                    deviceNameError = if (trimmed.length == 0) {
                        "Enter a device name"
                    } else if (trimmed.length > 50) {
                        "Use 50 characters or fewer"
                    } else {
                        null
                    },
                )
            }
            else -> {
                // A null Throwable is allowed and cancels the continuation without a cause.
                val error = argument as Throwable?
                (receiver as CancellableContinuation<*>).cancel(error)
            }
        }
    }

    companion object {
        /**
         * Builds an adapter whose metadata matches the dispatch id; any id without its own branch,
         * such as 0, gets the ShareLinkRepository.reportRevokeResolution metadata. The owner is
         * stored untyped, so a wrong owner only shows up when invoke casts it.
         */
        fun create(owner: Any?, dispatch: Int): ReceiverCallbackAdapter {
            return when (dispatch) {
                1 -> ReceiverCallbackAdapter(1, owner, ShareReceiverActivity::class.java, "selectTarget", "selectTarget(Lcom/pritabex/app/data/db/CachedDevice;)V", 0, dispatch)
                4 -> ReceiverCallbackAdapter(1, owner, ContactClipboardViewModel::class.java, "discardSecureShareImport", "discardSecureShareImport\$app_release(Lcom/pritabex/app/data/repository/SecureShareImportMetadata;)V", 0, dispatch)
                6 -> ReceiverCallbackAdapter(1, owner, ContactInviteViewModel::class.java, "removeContact", "removeContact(Ljava/lang/String;)V", 0, dispatch)
                7 -> ReceiverCallbackAdapter(1, owner, ContactInviteViewModel::class.java, "blockContact", "blockContact(Ljava/lang/String;)V", 0, dispatch)
                8 -> ReceiverCallbackAdapter(1, owner, ContactInviteViewModel::class.java, "acceptFolder", "acceptFolder(Ljava/lang/String;)V", 0, dispatch)
                9 -> ReceiverCallbackAdapter(1, owner, ContactInviteViewModel::class.java, "declineFolder", "declineFolder(Ljava/lang/String;)V", 0, dispatch)
                11 -> ReceiverCallbackAdapter(1, owner, FilesViewModel::class.java, "discardSecureShareImport", "discardSecureShareImport\$app_release(Lcom/pritabex/app/data/repository/SecureShareImportMetadata;)V", 0, dispatch)
                12 -> ReceiverCallbackAdapter(1, owner, FilesViewModel::class.java, "revokeShareLink", "revokeShareLink(Ljava/lang/String;)V", 0, dispatch)
                14 -> ReceiverCallbackAdapter(1, owner, JoinViewModel::class.java, "updateInviteLink", "updateInviteLink(Ljava/lang/String;)V", 0, dispatch)
                15 -> ReceiverCallbackAdapter(1, owner, SignInViewModel::class.java, "updateCode", "updateCode(Ljava/lang/String;)V", 0, dispatch)
                17 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "acknowledgeLogoutSavedClips", "acknowledgeLogoutSavedClips(Z)V", 0, dispatch)
                18 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "acknowledgeResetSavedClips", "acknowledgeResetSavedClips(Z)V", 0, dispatch)
                19 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "acknowledgeDeleteSavedClips", "acknowledgeDeleteSavedClips(Z)V", 0, dispatch)
                20 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "updateDeleteEmail", "updateDeleteEmail(Ljava/lang/String;)V", 0, dispatch)
                21 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "updateDeleteCode", "updateDeleteCode(Ljava/lang/String;)V", 0, dispatch)
                22 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "setHideNotificationContent", "setHideNotificationContent(Z)V", 0, dispatch)
                23 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "setDevicePresenceNotificationsEnabled", "setDevicePresenceNotificationsEnabled(Z)V", 0, dispatch)
                24 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "setAutoDownloadIncomingFiles", "setAutoDownloadIncomingFiles(Z)V", 0, dispatch)
                25 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "setAnalyticsEnabled", "setAnalyticsEnabled(Z)V", 0, dispatch)
                26 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "setMobileDataAllowed", "setMobileDataAllowed(Z)V", 0, dispatch)
                27 -> ReceiverCallbackAdapter(1, owner, SettingsViewModel::class.java, "updateDeviceNameDraft", "updateDeviceNameDraft(Ljava/lang/String;)V", 0, dispatch)
                else -> ReceiverCallbackAdapter(1, owner, ShareLinkRepository::class.java, "reportRevokeResolution", "reportRevokeResolution(Ljava/lang/String;)V", 0, dispatch)
            }
        }
    }
}
