/*
 * Pushes changes to every placed recent-clips widget. refreshWidgets broadcasts an update request
 * to the provider, while clearWidgets draws each widget directly with an empty clip list. Both
 * catch exceptions and report a fixed analytics event instead of throwing.
 */
package widget

import app.ui.remotefiles.Analytics
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.pritabex.app.widget.RecentClipsWidgetProvider

object WidgetProjection {
    fun refreshWidgets(context: Context) {
        try {
            val manager = AppWidgetManager.getInstance(context)

            val ids = manager.getAppWidgetIds(
                ComponentName(
                    context,
                    RecentClipsWidgetProvider::class.java,
                ),
            )

            // With no widgets placed there is nothing to update, so no broadcast is sent.
            if (ids.isEmpty()) {
                return
            }

            // The intent explicitly targets the provider class and carries all the ids under the
            // standard update action and extra.
            context.sendBroadcast(
                Intent(
                    context,
                    RecentClipsWidgetProvider::class.java,
                )
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            )
        } catch (e: Exception) {
            Analytics.report("widget_projection_refresh_failed")
        }
    }

    fun clearWidgets(context: Context) {
        // Shared by both catch blocks, so one clearWidgets call reports at most one failure event
        // even when several widgets fail.
        var reported = false

        try {
            val manager = AppWidgetManager.getInstance(context)

            val ids = manager.getAppWidgetIds(
                ComponentName(
                    context,
                    RecentClipsWidgetProvider::class.java,
                ),
            )

            // This provider instance is used only to build views, each from an empty list and
            // null.
            val provider = RecentClipsWidgetProvider()

            ids.forEach { id ->
                try {
                    manager.updateAppWidget(
                        id,
                        provider.buildRemoteViews(
                            context,
                            emptyList(),
                            null,
                        ),
                    )
                } catch (e: Exception) {
                    if (!reported) {
                        reported = true
                        Analytics.report("widget_projection_clear_failed")
                    }
                }
            }
        } catch (e: Exception) {
            if (!reported) {
                reported = true
                Analytics.report("widget_projection_clear_failed")
            }
        }
    }
}
