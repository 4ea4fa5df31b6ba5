package com.pritabex.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.auth.Account
import app.auth.EncryptedSessionStore
import com.pritabex.app.R
import com.pritabex.app.data.model.ClipboardRecentEvent
import com.pritabex.app.data.repository.ClipboardRepository
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The recent-clips home-screen widget: one row per recent clip of the signed-in owner, or that
 * there is none. A tap on a row opens CopyClipActivity for that clip.
 */
class RecentClipsWidgetProvider : AppWidgetProvider() {
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface WidgetEntryPoint {
        fun tokenStore(): EncryptedSessionStore

        fun clipboardRepository(): ClipboardRepository
    }

    lateinit var tokenStore: EncryptedSessionStore
    lateinit var clipboardRepository: ClipboardRepository

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        if (!::tokenStore.isInitialized) {
            val graph = EntryPoints.get(context.applicationContext, WidgetEntryPoint::class.java)
            tokenStore = graph.tokenStore()
            clipboardRepository = graph.clipboardRepository()
        }
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val owner = tokenStore.currentIdentity()
                val clips = if (owner == null) emptyList() else clipboardRepository.loadRecentEvents(10, owner).events
                appWidgetManager.updateAppWidget(appWidgetIds, buildRemoteViews(context, clips, owner))
            } finally {
                pending?.finish()
            }
        }
    }

    fun buildRemoteViews(context: Context, clips: List<ClipboardRecentEvent>, owner: Account?): RemoteViews =
        RemoteViews(context.packageName, R.layout.widget_recent_clips).apply {
            removeAllViews(R.id.widget_clips)
            if (owner == null || clips.isEmpty()) {
                addView(R.id.widget_clips, row(context, context.getString(R.string.clip_empty)))
                return@apply
            }
            for (clip in clips) {
                val row = row(context, clip.preview ?: clip.text ?: context.getString(R.string.clip_empty))
                // The tap carries the owner and the clip's id, which CopyClipActivity checks again.
                val copy = Intent(context, CopyClipActivity::class.java)
                    .putExtra("widget_owner_account", owner.id)
                    .putExtra("widget_owner_device", owner.device)
                    .putExtra("widget_owner_relay", owner.relay)
                    .putExtra("widget_owner_epoch", owner.epoch)
                    .putExtra("widget_event_id", clip.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                row.setOnClickPendingIntent(
                    android.R.id.text1,
                    PendingIntent.getActivity(context, clip.id.hashCode(), copy, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
                )
                addView(R.id.widget_clips, row)
            }
        }

    private fun row(context: Context, text: String): RemoteViews =
        RemoteViews(context.packageName, android.R.layout.simple_list_item_1).apply {
            setTextViewText(android.R.id.text1, text)
        }
}
