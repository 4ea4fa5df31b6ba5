package app.settings

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.join.ScreenSlotContent
import app.trust.openAppNotificationSettings
import app.ui.files.MultiActionRunner
import com.pritabex.app.data.repository.ReceiverCallbackAdapter
import app.ui.savedclips.SettingsActionRef
import com.pritabex.app.R
import java.text.DateFormat
import java.util.Date

/**
 * Returns the builder rather than running it, so the caller hands it to a lazy list. Rows appear
 * in the order written here. No item has a key, so the list tracks rows by position, and inserting
 * or moving one shifts saved state and scroll position onto its neighbours. uiState is read
 * through .value inside each item, so a row sees the state current when it composes.
 * analyticsEnabled (whether an analytics SDK was set up) is a plain value fixed when the builder is
 * made; its read-only row (BooleanSettingItem) is not in the build yet.
 */
fun SettingsListContent(
    uiState: State<SettingsUiState>,
    viewModel: SettingsViewModel,
    notificationsAllowed: MutableState<Boolean>,
    context: Context,
    analyticsEnabled: Boolean,
    refreshKey: MutableIntState,
    uriHandler: UriHandler
): LazyListScope.() -> Unit = {
    item { AccountSectionHeader() }
    item { SettingsRow(stringResource(R.string.settings_signed_in_as), uiState.value.accountEmail.ifBlank { uiState.value.serverUrl }) }
    item {
        SettingsRow(stringResource(R.string.settings_device_name_hint), uiState.value.deviceName, onClick = SettingsActionRef(viewModel, 2))
    }
    item(content = SectionTitleComposable())
    item {
        SettingsRow(
            stringResource(R.string.settings_app_notifications),
            stringResource(if (notificationsAllowed.value) R.string.settings_allowed else R.string.settings_not_allowed),
            onClick = { openAppNotificationSettings(context) },
        )
    }
    for (variant in 0..5) item(content = ChannelRowComposable(context, notificationsAllowed, refreshKey, variant)())
    item { PrivacySectionHeader() }
    item { SettingsSwitchRow(R.string.settings_hide_content, uiState.value.hideNotificationContent, ReceiverCallbackAdapter.create(viewModel, 22)) }
    item { SettingsSwitchRow(R.string.settings_presence, uiState.value.devicePresenceNotificationsEnabled, ReceiverCallbackAdapter.create(viewModel, 23)) }
    item { SettingsSwitchRow(R.string.settings_analytics, uiState.value.analyticsEnabled, ReceiverCallbackAdapter.create(viewModel, 25)) }
    item { ConnectionSectionHeader() }
    item { SettingsSwitchRow(R.string.settings_mobile_data, uiState.value.mobileDataAllowed, ReceiverCallbackAdapter.create(viewModel, 26)) }
    item { SettingsSwitchRow(R.string.settings_auto_download, uiState.value.autoDownloadIncomingFiles, ReceiverCallbackAdapter.create(viewModel, 24)) }
    item { BackgroundDeliveryRow(uiState.value, viewModel) }
    item { StorageTitleItem() }
    item {
        val state = uiState.value
        SettingsRow(stringResource(R.string.settings_cache), state.cacheMessage) {
            SettingsTextButton(SettingsClickAction(viewModel, 12), !state.cacheClearing, content = ScreenSlotContent(uiState, 1) as @Composable RowScope.() -> Unit)
        }
    }
    item { PlanRow(uiState, viewModel) }
    item { SupportSectionHeader() }
    item {
        SettingsRow(stringResource(R.string.settings_diagnostics), null) {
            SettingsTextButton(SettingsActionRef(viewModel, 3), content = ScreenSlotContent(uiState, 5) as @Composable RowScope.() -> Unit)
        }
    }
    item(content = OpenUriItem(uriHandler))
    item(content = OpenLinkItem(uriHandler))
    item(content = SettingsDangerHeaderItem.invoke)
    // Log out, reset local data, delete account.
    for (case in 0..2) item { SettingsSectionRenderer(viewModel, case)(this) }
}

@Composable
private fun SettingsRow(title: String, supporting: String?, onClick: (() -> Unit)? = null, trailing: (@Composable () -> Unit)? = null) {
    ListItem(
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        headlineContent = { Text(title) },
        supportingContent = supporting?.let { text -> { Text(text) } },
        trailingContent = trailing,
    )
}

/** A switch row; the switch follows the state, which the view model changes after storing the value. */
@Composable
private fun SettingsSwitchRow(title: Int, checked: Boolean, onChange: (Boolean) -> Any?) {
    val label = stringResource(title)
    SettingsRow(label, null) { Switch(checked, { onChange(it) }, Modifier.testTag(label)) }
}

@Composable
private fun LazyItemScope.BackgroundDeliveryRow(state: SettingsUiState, viewModel: SettingsViewModel) {
    // The branch is chosen by the enum's ordinal: 0 is active, 1 is running and 2 is not scheduled.
    val status = when (state.backgroundDeliveryState.ordinal) {
        0 -> stringResource(R.string.settings_bg_active)
        1 -> stringResource(R.string.settings_bg_running)
        2 -> stringResource(R.string.settings_bg_not_scheduled)
        else -> throw NoWhenBranchMatchedException()
    }
    // A timestamp of 0L means no delivery has run; any other value is epoch milliseconds.
    val lastRun = if (state.lastBackgroundDeliveryAt == 0L) stringResource(R.string.settings_bg_never) else {
        val formattedTime = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(state.lastBackgroundDeliveryAt))
        if (state.lastBackgroundDeliverySucceeded) stringResource(R.string.settings_bg_last_ok, formattedTime)
        else stringResource(R.string.settings_bg_last_retry, formattedTime)
    }
    SettingsRow(stringResource(R.string.settings_background_delivery), "$status\n$lastRun") {
        SettingsTextButton(SettingsActionRef(viewModel, 4)) { Text(stringResource(R.string.settings_run_now)) }
    }
}

@Composable
private fun PlanRow(uiState: State<SettingsUiState>, viewModel: SettingsViewModel) {
    val state = uiState.value
    // Disabled while the plan or billing is loading, or on the free plan while sales are not live.
    val enabled = !(state.planLoading || state.billingLoading ||
        (state.planError == null && state.plan != null && !state.salesLive && state.plan.equals("free", ignoreCase = true)))
    SettingsRow(stringResource(R.string.settings_plan), state.billingError ?: state.planError ?: state.plan) {
        // Retry reloads the plan after an error or with none loaded; else billing opens.
        SettingsTextButton({ MultiActionRunner(7, viewModel, uiState)() }, enabled, content = ScreenSlotContent(uiState, 2) as @Composable RowScope.() -> Unit)
    }
}
