package com.pritabex.app.widget

import android.appwidget.AppWidgetProvider
import android.content.Context
import android.widget.RemoteViews
import app.auth.Account
import com.pritabex.app.R
import com.pritabex.app.data.model.ClipboardRecentEvent

/** The recent-clips home-screen widget: shows the newest clip's preview, or that there is none. */
class RecentClipsWidgetProvider : AppWidgetProvider() {
    fun buildRemoteViews(context: Context, clips: List<ClipboardRecentEvent>, owner: Account?): RemoteViews =
        RemoteViews(context.packageName, android.R.layout.simple_list_item_1).apply {
            val newest = clips.firstOrNull()
            setTextViewText(
                android.R.id.text1,
                newest?.preview ?: newest?.text ?: context.getString(R.string.clip_empty),
            )
        }
}
