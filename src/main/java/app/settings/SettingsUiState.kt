package app.settings

import app.transfer.BackgroundDeliveryState

/**
 * Immutable snapshot with no defaults, so every field must be supplied on construction. As a data
 * class, equality covers all fields: a copy differing in any one field counts as a changed state,
 * while an identical copy compares equal.
 */
data class SettingsUiState(
    val serverUrl: String,
    val deviceName: String,
    val accountEmail: String,
    val showDeviceNameDialog: Boolean,
    val deviceNameDraft: String,
    val deviceNameLoading: Boolean,
    val deviceNameError: String?,
    val analyticsEnabled: Boolean,
    val mobileDataAllowed: Boolean,
    val devicePresenceNotificationsEnabled: Boolean,
    val hideNotificationContent: Boolean,
    val autoDownloadIncomingFiles: Boolean,
    val backgroundDeliveryState: BackgroundDeliveryState,
    val lastBackgroundDeliveryAt: Long,
    val lastBackgroundDeliverySucceeded: Boolean,
    val cacheClearing: Boolean,
    val cacheMessage: String?,
    val diagnosticsCopied: Boolean,
    val showLogoutDialog: Boolean,
    val logoutError: String?,
    val logoutSavedClipsAcknowledged: Boolean,
    val deleteStep: DeleteStep,
    val deleteEmail: String,
    val deleteCode: String,
    val deleteLoading: Boolean,
    val deleteError: String?,
    val deleteSavedClipsAcknowledged: Boolean,
    val showResetDialog: Boolean,
    val resetSavedClipsAcknowledged: Boolean,
    val resetLoading: Boolean,
    val resetError: String?,
    val plan: String?,
    val salesLive: Boolean,
    val planLoading: Boolean,
    val planError: String?,
    val billingLoading: Boolean,
    val billingError: String?,
    val billingUrl: String?
)
