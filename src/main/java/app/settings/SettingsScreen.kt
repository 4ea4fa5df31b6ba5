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
import androidx.compose.material3.AlertDialog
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
import app.ui.compose.ChannelSettingsButtonLambda
import app.ui.compose.ListScrollStateLambda
import app.ui.compose.PendingJoinDialogLambda
import app.ui.contacts.ContactsDialogLambda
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
            val manager = context.getSystemService(NotificationManager::class.java)
            // A channel id that the manager can't find returns null and reads as disabled, the
            // same as a muted channel.
            notificationsEnabled &&
                manager.getNotificationChannel(channelId)
                    .let { it != null && it.importance != NotificationManager.IMPORTANCE_NONE }
        }
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { SettingsStatusLambda(channelEnabled, 0) },
        leadingContent = SettingsLambdas.notificationChannelLeading,
        trailingContent = { ChannelSettingsButtonLambda(9, context, channelId) },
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
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    canPostNotifications.value =
                        NotificationManagerCompat.from(context).areNotificationsEnabled()
                    // Increment the counter after reading the permission, so rows that recompute
                    // see the fresh notificationsEnabled value.
                    notificationSettingsRefresh.intValue++
                    runCatching {
                        // A failure here is logged as a warning and swallowed, so a resume never
                        // crashes the screen.
                        viewModel.refreshDeviceIdentityIfDownloaded(context.applicationContext)
                    }.onFailure { error ->
                        LoggingUtil.w(
                            LoggingUtil.Tag.APP,
                            "Could not refresh downloaded device identity",
                            error,
                        )
                    }
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Detaches the observer when the effect leaves composition or its keys change, so a stale
        // lifecycle doesn't keep calling into this screen.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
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
                viewModel.consumeBillingUrl()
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
            confirmButton = {
                PendingJoinDialogLambda(viewModel, error == null && draft != state.deviceName && !state.deviceNameLoading, uiState, 2)
            },
            dismissButton = {
                SettingsScreenSlotLambda(viewModel, uiState, 14)
            },
            title = SettingsLambdas.settingsLambda02,
            text = { ContactsDialogLambda(3, viewModel, error, uiState, draft) },
        )
    }
    // The logout and reset dialogs each follow their own boolean, so both could be composed at
    // once if both flags were set.
    if (state.showLogoutDialog) {
        AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 0), confirmButton = { SettingsScreenSlotLambda(viewModel, uiState, 15) }, dismissButton = {
            SettingsButtonContent(viewModel, 0)
        }, title = SettingsLambdas.settingsLambda06, text = {
            SettingsScreenSlotLambda(uiState, viewModel, 0)
        })
    }
    if (state.showResetDialog) {
        AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 1), confirmButton = { DeleteDialogLambda(viewModel, context, uiState, 0) }, dismissButton = {
            SettingsButtonContent(viewModel, 1)
        }, title = SettingsLambdas.settingsLambda08, text = {
            SettingsScreenSlotLambda(viewModel, uiState, 1)
        })
    }
    // deleteStep shows at most one of the three delete dialogs at a time, and NONE shows nothing.
    when (state.deleteStep) {
        DeleteStep.NONE -> Unit
        DeleteStep.INFO -> AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 2), confirmButton = { SettingsScreenSlotLambda(viewModel, uiState, 2) }, dismissButton = {
            SettingsButtonContent(viewModel, 2)
        }, title = SettingsLambdas.settingsLambda11, text = {
            SettingsScreenSlotLambda(viewModel, uiState, 3)
        })
        DeleteStep.PASSWORD -> AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 3), confirmButton = { SettingsScreenSlotLambda(viewModel, uiState, 4) }, dismissButton = {
            SettingsButtonContent(viewModel, 3)
        }, title = SettingsLambdas.settingsLambda13, text = {
            SettingsScreenSlotLambda(viewModel, uiState, 5)
        })
        DeleteStep.CONFIRM -> AlertDialog(onDismissRequest = SettingsClickAction(viewModel, 4), confirmButton = { DeleteDialogLambda(viewModel, context, uiState, 1) }, dismissButton = {
            SettingsButtonContent(viewModel, 4)
        }, title = SettingsLambdas.settingsLambda16, text = {
            SettingsScreenSlotLambda(viewModel, uiState, 6)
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
        val scrollShowShadow by remember { derivedStateOf(ListScrollStateLambda(scrollState, 1)) }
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
