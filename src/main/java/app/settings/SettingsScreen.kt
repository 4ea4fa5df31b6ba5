/*
 * Renders the settings screen. It collects the view model's state and busy flows, shows whichever
 * dialogs that state asks for, and lays out a header, a scroll-edge divider and a lazy list built
 * by SettingsListContent. A lifecycle observer re-reads the notification permission on every
 * resume. It also bumps a counter that NotificationChannelRow takes as a remember key, so each
 * channel's status is recomputed when the user comes back to the screen. Other side effects follow
 * the state: a billing URL is opened and then consumed, and the busy flag decides when onLogout
 * runs.
 */
package app.settings

import android.app.NotificationManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import androidx.core.app.NotificationManagerCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import app.ui.components.PritaBexScreenHeader
import app.ui.components.DialogScrollBody
import app.ui.compose.ListScrollStateLambda
import app.ui.compose.PendingJoinDialogLambda
import app.ui.files.MultiActionRunner
import app.ui.savedclips.SettingsActionRef
import app.ui.theme.Spacing
import com.google.firebase.FirebaseApp
import com.pritabex.app.R

/**
 * Shows one notification channel row. Its enabled flag is cached under channelId,
 * notificationsEnabled and refreshKey, so the system is queried again only when one of those keys
 * changes.
 */
@Composable
fun NotificationChannelRow(
    title: String,
    channelId: String,
    context: Context,
    notificationsEnabled: Boolean,
    refreshKey: Int,
) {
    // A channel only counts as enabled while app notifications are on and the channel isn't muted.
    val channelEnabled =
        remember(channelId, notificationsEnabled, refreshKey) {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // A channel id that the manager can't find returns null and reads as disabled, the
            // same as a muted channel.
            notificationsEnabled &&
                manager.getNotificationChannel(channelId)
                    .let { it != null && it.importance != NotificationManager.IMPORTANCE_NONE }
        }
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(stringResource(if (channelEnabled) R.string.settings_allowed else R.string.settings_not_allowed)) },
        leadingContent = { Icon(Icons.Filled.Notifications, contentDescription = null) },
        trailingContent = { SettingsTextButton({ MultiActionRunner(5, context, channelId)() }) { Text(stringResource(R.string.settings_open)) } },
    )
}

/** The current value of a switch or flag state of the settings screen. */
fun readBoolean(state: MutableState<Boolean>): Boolean = state.value

/** A text button of the settings screen; [danger] draws its content in the theme's error colour. */
@Composable
internal fun SettingsTextButton(
    onClick: () -> Unit,
    enabled: Boolean = true,
    danger: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
        colors = if (danger) ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error) else ButtonDefaults.textButtonColors(),
        content = content,
    )
}

@Composable
internal fun SettingsScreen(
    onLogout: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // The State object is kept next to the delegated value because it is passed to the dialog and
    // list builders, which read it themselves.
    val uiState = viewModel.stateView.collectAsState()
    val state by uiState
    val busy by viewModel.busyView.collectAsState()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val uriHandler = LocalUriHandler.current
    // Seeded once from the system when first composed. After that, only the resume observer below
    // updates it.
    val canPostNotifications = remember {
        mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled())
    }
    // Incremented on each resume and passed down as a refresh key, so channel rows rebuild their
    // cached enabled flag.
    val notificationSettingsRefresh = remember { mutableIntStateOf(0) }
    // True when at least one FirebaseApp has been initialised. Any exception from the lookup is
    // treated as false.
    val isAnalyticsEnabled = remember(context) {
        runCatching { FirebaseApp.getApps(context).isNotEmpty() }
            .getOrDefault(false)
    }

    // Keyed on lifecycleOwner and context, so the observer is registered again if either one
    // changes.
    DisposableEffect(lifecycleOwner, context) {
        // Detaches the observer when the effect leaves composition or its keys change, so a stale
        // lifecycle doesn't keep calling into this screen.
        androidx.compose.foundation.text.input.internal.a_2(lifecycleOwner, context, viewModel, canPostNotifications, notificationSettingsRefresh, 6)
            .invoke(this) as androidx.compose.runtime.DisposableEffectResult
    }

    // Runs on first composition and again each time busy changes. onLogout is called whenever busy
    // is false at that moment.
    LaunchedEffect(busy) {
        if (!busy) {
            onLogout()
        }
    }
    // The URL is consumed on success and on failure alike, so a URL that can't be opened isn't
    // retried on the next recomposition.
    LaunchedEffect(state.billingUrl) {
        val url = state.billingUrl
        if (url != null) {
            runCatching {
                uriHandler.openUri(url)
                viewModel.consumeBillingUrl()
            }.onFailure {
                viewModel.consumeBillingUrl("No browser could open billing. Try again from another device.")
            }
        }
    }

    if (state.showDeviceNameDialog) {
        // The draft is trimmed before it is checked. For example, "  Pixel  " becomes "Pixel",
        // which is 5 characters and gives no error, while 51 characters gives the length error.
        val draft = state.deviceNameDraft.trim()
        val error =
            when {
                draft.isEmpty() -> "Enter a device name"
                draft.length > 50 -> "Use 50 characters or fewer"
                else -> null
            }
        // The confirm action is enabled only when there is no error, the trimmed draft differs
        // from the current device name, and no save is in progress.
        AlertDialog(
            onDismissRequest = viewModel::dismissDeviceNameDialog,
            confirmButton = PendingJoinDialogLambda(viewModel, error == null && draft != state.deviceName && !state.deviceNameLoading, uiState, 2) as @Composable () -> Unit,
            dismissButton = {
                SettingsTextButton(SettingsActionRef(viewModel, 7), !state.deviceNameLoading) { Text(stringResource(R.string.clip_edit_cancel)) }
            },
            title = { Text(stringResource(R.string.settings_device_name_hint)) },
            text = { Column(content = DeviceNameFieldColumn(viewModel, error, uiState, null)) },
        )
    }
    // The logout and reset dialogs each follow their own boolean, so both could be composed at
    // once if both flags were set.
    if (state.showLogoutDialog) {
        AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 0), confirmButton = {
            SettingsTextButton(SettingsClickAction(viewModel, 17), state.logoutSavedClipsAcknowledged, danger = true) { Text(stringResource(R.string.settings_logout)) }
        }, dismissButton = {
            SettingsButtonContent(viewModel, 0)()
        }, title = { Text(stringResource(R.string.settings_logout)) }, text = {
            DialogScrollBody { LogoutDialogBody(uiState, viewModel) }
        })
    }
    if (state.showResetDialog) {
        AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 1), confirmButton = {
            SettingsTextButton({ viewModel.resetLocalData(context) }, state.resetSavedClipsAcknowledged && !state.resetLoading, danger = true) { Text(stringResource(R.string.settings_reset)) }
        }, dismissButton = {
            SettingsButtonContent(viewModel, 1)()
        }, title = { Text(stringResource(R.string.settings_reset)) }, text = {
            DialogScrollBody { ResetDialogBody(uiState, viewModel) }
        })
    }
    // deleteStep shows at most one of the three delete dialogs at a time, and NONE shows nothing.
    when (state.deleteStep) {
        DeleteStep.NONE -> Unit
        DeleteStep.INFO -> AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 2), confirmButton = {
            SettingsTextButton(SettingsClickAction(viewModel, 7), state.deleteSavedClipsAcknowledged, danger = true) { Text(stringResource(R.string.settings_continue)) }
        }, dismissButton = {
            SettingsButtonContent(viewModel, 2)()
        }, title = { Text(stringResource(R.string.settings_delete_account_button)) }, text = {
            DialogScrollBody { DeleteDialogBody(uiState, viewModel) }
        })
        DeleteStep.PASSWORD -> AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 3), confirmButton = {
            SettingsTextButton(SettingsClickAction(viewModel, 9), !state.deleteLoading, danger = true) { SendCodeButtonContent(uiState) }
        }, dismissButton = {
            SettingsButtonContent(viewModel, 3)()
        }, title = { Text(stringResource(R.string.settings_verify_email_title)) }, text = {
            DialogScrollBody(true) { VerifyEmailDialogBody(uiState, viewModel) }
        })
        DeleteStep.CONFIRM -> AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 4), confirmButton = {
            SettingsTextButton({ viewModel.confirmDeleteAccount(context) }, !state.deleteLoading && state.deleteCode.isNotBlank(), danger = true) { DeleteAccountButtonContent(uiState) }
        }, dismissButton = {
            SettingsButtonContent(viewModel, 4)()
        }, title = { Text(stringResource(R.string.settings_delete_account_button)) }, text = {
            DialogScrollBody(true) { CodeSentDialogBody(uiState, viewModel) }
        })
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("screen_settings"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PritaBexScreenHeader(
            title = stringResource(R.string.settings_title),
            modifier = Modifier.padding(horizontal = Spacing.horizontal, vertical = Spacing.vertical),
            subtitle = stringResource(R.string.settings_subtitle),
        )
        val scrollState = rememberLazyListState()
        // derivedStateOf makes the divider recompose only when the derived boolean flips, not on
        // every scroll offset change.
        val scrollShowShadow by remember { derivedStateOf(ListScrollStateLambda(scrollState, 1) as () -> Boolean) }
        HorizontalDivider(
            modifier = Modifier.testTag("settings_header_scroll_edge"),
            color =
                if (scrollShowShadow) {
                    MaterialTheme.colorScheme.outlineVariant
                } else {
                    Color.Transparent
                },
        )
        // weight(1f) lets the list take the height left below the header and divider inside the
        // Column.
        LazyColumn(
            modifier = Modifier.fillMaxSize().weight(1f),
            state = scrollState,
            contentPadding = PaddingValues(vertical = 8.dp),
            content =
                SettingsListContent(
                    uiState,
                    viewModel,
                    canPostNotifications,
                    context,
                    isAnalyticsEnabled,
                    notificationSettingsRefresh,
                    uriHandler,
                ),
        )
    }
}
