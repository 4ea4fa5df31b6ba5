package com.pritabex.app.data.repository

import android.content.Context
import app.auth.EncryptedSessionStore
import app.clipboard.ClipboardUiState
import app.clipboard.ClipboardViewModel
import app.settings.DeleteStep
import app.settings.SettingsUiState
import app.settings.SettingsViewModel
import kotlinx.coroutines.flow.MutableStateFlow

// The names ReceiverCallbackAdapter's cases give the view models' state and members.

/** A send's delivery state, as the recipient toggle reads it. */
typealias SendStatus = DeliveryStatus

/** The contact choice is held while a contact transfer runs. */
val ClipboardUiState.isSelectionLocked: Boolean get() = isContactTransferring

/** A send to devices is under way. */
val ClipboardUiState.isSending: Boolean get() = isPublishing

/** The devices chosen for the next send. */
val ClipboardUiState.selectedDeviceIds: Set<String> get() = selectedRecipientDeviceIds

/** This state with [selectedDeviceIds] as the chosen devices. */
fun ClipboardUiState.copy(selectedDeviceIds: Set<String>): ClipboardUiState =
    copy(selectedRecipientDeviceIds = selectedDeviceIds)

/** Publishes [state] as the screen's state. */
fun ClipboardViewModel.updateState(state: ClipboardUiState) = postState(state)

/** The settings screen's state. */
val SettingsViewModel.uiState: MutableStateFlow<SettingsUiState> get() = state

/** The stored settings. */
val SettingsViewModel.settings: EncryptedSessionStore get() = tokenStore

/** The application context. */
val SettingsViewModel.context: Context get() = appContext

fun EncryptedSessionStore.isWifiOnlyTransfers(): Boolean = isWifiOnlyTransfers

fun EncryptedSessionStore.isAutoDownloadEnabled(): Boolean = isAutoDownloadEnabled

val SettingsUiState.isLogoutDialogVisible: Boolean get() = showLogoutDialog

val SettingsUiState.isResetDialogVisible: Boolean get() = showResetDialog

/** The account deletion's step. */
val SettingsUiState.deleteAccountStep: DeleteStep get() = deleteStep
