package settings

// The billing button's names (MultiActionRunner case 7) over the settings state: a plan that
// failed to load or is missing is the failure, the loaded plan the account, and opening billing
// the work.
typealias SettingsUiState = app.settings.SettingsUiState

val SettingsUiState.failure: String? get() = planError
val SettingsUiState.account: String? get() = plan
val SettingsUiState.working: Boolean get() = billingLoading

fun SettingsUiState.copy(working: Boolean, workError: String?): SettingsUiState =
    copy(billingLoading = working, billingError = workError)
