/*
 * Handles a widget click by copying one recent clip to the system clipboard. The clip is picked by
 * the event id in the launching intent, and the activity is finished whatever the outcome. The
 * owning Account is rebuilt from intent extras and checked with requireIdentity both before and
 * after loading the ten most recent clips. The clipboard is written only inside runIfIdentity.
 * Other failures go through toWidgetFailure to either a breadcrumb or an analytics fingerprint,
 * followed by a long failure toast. Missing extras and ClipMismatchException call refuseStaleClick
 * instead.
 */
package widget

import app.ui.remotefiles.Analytics
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.widget.Toast
import app.auth.ClipMismatchException
import app.auth.Account
import clips.copyableText
import com.pritabex.app.R
import com.pritabex.app.widget.CopyClipActivity
import common.toWidgetFailure
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.concurrent.CancellationException

class CopyClipAction(
    private val activity: CopyClipActivity,
) {
    suspend fun run() {
        try {
            val owner = activity.intent.getStringExtra("widget_owner_account")?.takeUnless(String::isBlank)
            val device = activity.intent.getStringExtra("widget_owner_device")?.takeUnless(String::isBlank)
            val relay = activity.intent.getStringExtra("widget_owner_relay")?.takeUnless(String::isBlank)
            val epoch = activity.intent.getLongExtra("widget_owner_epoch", -1L)
            val eventId = activity.intent.getLongExtra("widget_event_id", -1L)
            // The -1 defaults mark absent extras. A missing or blank string, a negative epoch, or
            // an event id of zero or less is treated as a stale click.
            if (owner == null || device == null || relay == null || epoch < 0 || eventId <= 0) {
                activity.refuseStaleClick()
                return
            }
            val state = Account(
                owner,
                device,
                epoch,
                relay,
            )

            activity.tokenStore.requireIdentity(state)

            val snapshot = activity.clipboardRepository.loadRecentStrict(
                10,
                state,
            )

            // The owner may have changed while the recent clips were loading.
            activity.tokenStore.requireIdentity(state)
            // singleOrNull gives null when the id matches no clip or matches several. A null from
            // copyableText then raises EmptyClipException.
            val event = snapshot.events.singleOrNull { it.id == eventId }
            val plaintext = event.copyableText() ?: throw EmptyClipException()

            // Nothing is copied unless the activity window has focus. The exception falls through
            // to the generic failure path and its toast.
            if (!activity.window.decorView.hasWindowFocus()) {
                throw UnfocusedWindowException()
            }

            activity.tokenStore.runIfIdentity(state) {
                val clipboard = activity.getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(ClipData.newPlainText(null, plaintext))
            }

            // Android 13 and later show their own clipboard confirmation, so this toast appears
            // only on older releases.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                Toast.makeText(
                    activity.applicationContext,
                    R.string.widget_clip_copied,
                    Toast.LENGTH_SHORT,
                ).show()
            }
        } catch (mismatch: ClipMismatchException) {
            activity.refuseStaleClick()
        } catch (cancellation: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a copy failure and still
            // reaches the caller.
            throw cancellation
        } catch (throwable: Exception) {
            when (val failure = throwable.toWidgetFailure()) {
                is ClipCopyBreadcrumb -> try {
                    Sentry.addBreadcrumb(Breadcrumb().apply {
                        category = "android_recent_clips_widget"
                        message = "widget_copy_failed"
                        level = SentryLevel.INFO
                    })
                } catch (e: Exception) {
                }

                is FingerprintFailure -> Analytics.report(failure.fingerprint)
            }

            Toast.makeText(
                activity.applicationContext,
                R.string.widget_clip_copy_failed,
                Toast.LENGTH_LONG,
            ).show()
        } finally {
            activity.finish()
        }
    }
}
