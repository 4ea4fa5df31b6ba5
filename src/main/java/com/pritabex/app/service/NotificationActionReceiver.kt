package com.pritabex.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.ExistingWorkPolicy
import app.auth.Account
import app.auth.EncryptedSessionStore
import app.transfer.ShareOwnerParser
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.internal.managers.BroadcastReceiverComponentManager
import javax.inject.Inject

/**
 * Takes the buttons of the transfer notifications (save, retry, allow mobile data) and hands each
 * to NotificationActionWorker.
 */
@AndroidEntryPoint
class NotificationActionReceiver : BroadcastReceiver() {
    @Inject lateinit var tokenStore: EncryptedSessionStore

    override fun onReceive(context: Context, intent: Intent) {
        if (!::tokenStore.isInitialized) {
            (BroadcastReceiverComponentManager.generatedComponent(context) as NotificationActionReceiver_GeneratedInjector)
                .injectNotificationActionReceiver(this)
        }
        handleAction(context, intent, tokenStore.currentIdentity())
    }

    fun handleAction(context: Context, intent: Intent, sessionAtStart: Account?) {
        val action = intent.action ?: return
        val transferId = intent.getStringExtra("transfer_id")?.takeIf { it.isNotBlank() } ?: return
        // A button made for another owner than the signed-in one is stale and does nothing.
        val owner = ShareOwnerParser.parseOwner(intent)
        if (owner != null && owner != sessionAtStart) return
        if (action == "com.pritabex.app.action.ALLOW_MOBILE_DATA" || action == "com.pritabex.app.action.ALLOW_MOBILE_DATA_AND_SAVE") {
            // Stored inverted, as the settings switch stores it.
            tokenStore.prefs.edit().putBoolean("wifi_only_transfers", false).apply()
        }
        NotificationActionHandler(context, transferId).perform(action, ExistingWorkPolicy.REPLACE)
    }
}
