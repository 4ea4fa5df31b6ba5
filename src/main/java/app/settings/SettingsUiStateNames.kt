package app.settings

/**
 * The copy the settings actions make under their own names for the same fields: [deviceNameEditing]
 * is [SettingsUiState.showDeviceNameDialog], [deviceNameSaving] is [SettingsUiState.deviceNameLoading],
 * [otpStatus] is [SettingsUiState.deleteStep], [message] is [SettingsUiState.deleteError] and
 * [authPending] is [SettingsUiState.deleteLoading].
 */
fun SettingsUiState.copy(
    deviceName: String = this.deviceName,
    deviceNameEditing: Boolean = showDeviceNameDialog,
    deviceNameDraft: String = this.deviceNameDraft,
    deviceNameSaving: Boolean = deviceNameLoading,
    deviceNameError: String? = this.deviceNameError,
    otpStatus: DeleteStep = deleteStep,
    message: String? = deleteError,
    authPending: Boolean = deleteLoading,
): SettingsUiState = copy(
    deviceName = deviceName,
    showDeviceNameDialog = deviceNameEditing,
    deviceNameDraft = deviceNameDraft,
    deviceNameLoading = deviceNameSaving,
    deviceNameError = deviceNameError,
    deleteStep = otpStatus,
    deleteError = message,
    deleteLoading = authPending,
)
