package com.pritabex.app.clipboard.lifecycle

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.settings.SettingsViewModel

/**
 * The settings screen's resume observer: on each resume it reads whether notifications may be
 * posted, bumps the refresh key of the channel rows and refreshes a downloaded device identity.
 * `DisposableEffectHandle` kind 1 detaches it.
 */
class ClipboardLifecycleObserver(
    private val context: Context,
    private val viewModel: SettingsViewModel,
    private val canPostNotifications: MutableState<Boolean>,
    private val notificationSettingsRefresh: MutableIntState,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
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
                android.util.Log.w("PritaBex", "Could not refresh downloaded device identity", error)
            }
        }
    }
}
