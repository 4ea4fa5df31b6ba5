package app.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler

/**
 * Returns the builder rather than running it, so the caller hands it to a lazy list. Rows appear
 * in the order written here. No item has a key, so the list tracks rows by position, and inserting
 * or moving one shifts saved state and scroll position onto its neighbours. uiState is read
 * through .value inside each item, so a row sees the state current when it composes.
 * analyticsEnabled is a plain value fixed when the builder is made.
 */
fun SettingsListContent(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    deviceNameDraftState: MutableState<String>,
    context: Context,
    analyticsEnabled: Boolean,
    pageIndex: MutableIntState,
    uriHandler: UriHandler
): LazyListScope.() -> Unit = {
    item { AccountSectionHeader() }
    item { AccountCard(uiState.value) }
    item { EmailSignInSection(uiState.value, viewModel) }
    item { ClipboardCard(uiState.value, viewModel) }
    item { NotificationsCard(uiState.value, viewModel) }
    item { DeviceSectionDivider() }
    item { DeviceSectionHeader() }
    item { DeviceNameCard(deviceNameDraftState, context) }
    item { AnalyticsCard(analyticsEnabled) }
    item { SnortingWidgetSettingsCardForPageAdapter(context, deviceNameDraftState, pageIndex) }
    item { NdisComparisonCardForPageAdapter(context, deviceNameDraftState, pageIndex) }
    item { FineLocationOnjRowForPageAdapter(context, deviceNameDraftState, pageIndex) }
    item { BluetoothPermissionRowForPageAdapter(context, deviceNameDraftState, pageIndex) }
    item { LocationRowForPageAdapter(context, deviceNameDraftState, pageIndex) }
    item { PermissionsRowForPageAdapter(context, deviceNameDraftState, pageIndex) }
    item { SubscriptionScreenLauncherAdapter(viewModel, uiState.value) }
    item { BackgroundDeliveryCard(viewModel, uiState.value, deviceNameDraftState) }
    item { PreferencesSectionDivider() }
    item { PreferencesSectionHeader() }
    item { PreferencesSectionDescription() }
    item { AppearanceSection(uiState.value, viewModel) }
    item { ClipboardSettingsSection(uiState.value, viewModel) }
    item { PlanSectionDivider() }
    item { PlanSectionHeader() }
    item { SubscriptionCard(uiState.value, viewModel) }
    item { DeliveryCard(uiState.value) }
    item { DataCard(viewModel) }
    item { StorageSectionDivider() }
    item { StorageSectionHeader() }
    item { ManageBillingCard(viewModel) }
    item { DownloadAppCard(viewModel) }
    item { DangerZoneSectionDivider() }
    item { DangerZoneSectionHeader() }
    item { AccountDangerCard(uiState.value, viewModel) }
    item { ResetSectionDivider() }
    item { ResetSectionHeader() }
    item { ResetCard(viewModel, uiState.value) }
    item { AboutSectionHeader() }
    item { FooterLinks(uriHandler) }
    item { PrivacyPolicyLink(uriHandler) }
    item { TermsOfServiceLink(uriHandler) }
    item { AppVersionFooter() }
}
