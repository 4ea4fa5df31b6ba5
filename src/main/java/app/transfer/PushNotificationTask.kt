/*
 * PushNotificationTask runs one of three notification jobs for one account, using a
 * TransferNotifier's context, helpers and token store. Kind 0 posts a notification that carries
 * only generic event text. Kind 1 builds the full notification by passing a nested kind-2 task to
 * tokenStore.runIfIdentity, and then posts it. Kind 2 only builds and returns the full
 * notification, with optional copy and save actions. Kinds 0 and 1 record their dedup key in
 * "handled_push_events" only after a post succeeds, and kind 0 also stands down once the verified
 * key for the same event is recorded.
 */
package app.transfer

import android.app.Notification
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.auth.Account
import com.pritabex.app.R
import util.Base64Encoder

/** Posts or builds a push notification; [kind] selects which. */
class PushNotificationTask(
    val handler: TransferNotifier,
    val owner: Account,
    val spec: PushNotificationSpec,
    val kind: Int,
) : Function0<Any?> {
    /**
     * This constructor reorders the arguments and fixes kind to 2, the builder; kind 1 uses it to
     * create its nested task.
     */
    constructor(spec: PushNotificationSpec, handler: TransferNotifier, owner: Account) : this(handler, owner, spec, 2)

    override fun invoke(): Any? {
        return when (kind) {
            0 -> with(handler) {
                // Because with is inline, return Unit leaves invoke itself, not just the lambda.
                if (!notificationsEnabled()) return Unit
                // An owner id "a", event type "incoming_clip" and event id "7" give the key
                // "a:incoming_clip:7"; kind 1 checks the same key with "verified:" in front.
                val notificationKey = "${owner.id}:${spec.eventType}:${spec.eventId}"
                if (tokenStore.isPushEventHandled(notificationKey)) {
                    return Unit
                }
                if (tokenStore.isPushEventHandled("verified:$notificationKey")) return Unit
                // The request code is the event id's hash, so different events usually get
                // different pending intents.
                val pendingIntent =
                    buildOpenPendingIntent(
                        spec.destination,
                        spec.eventId.hashCode(),
                    )
                // The title and text here come only from publicTextFor and a generic string; the
                // spec's own title and body are never used in this branch.
                val privateNotification =
                    NotificationCompat
                        .Builder(
                            context,
                            spec.channelId,
                        ).setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(publicTextFor(spec.eventType))
                        .setContentText(context.getString(R.string.notif_open_to_view))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                        .addAction(
                            0,
                            context.getString(R.string.notif_action_open),
                            pendingIntent,
                        ).build()
                val notification = privateNotification
                // Kind 1 computes the same stableId for the event, so both kinds post under one
                // id.
                val id = Base64Encoder.stableId(spec.eventType, spec.eventId)
                // If the post fails, nothing is recorded, so a later delivery of the same event
                // can try again.
                if (postNotificationSafely(id, notification)) {
                    tokenStore.addToStringSetCapped(
                        "handled_push_events",
                        notificationKey,
                    )
                }
                return Unit
            }
            1 -> with(handler) {
                val eventType = spec.eventType
                val posted: Boolean
                if (notificationsEnabled()) {
                    val verifiedKey = "verified:${owner.id}:$eventType:${spec.eventId}"
                    if (!tokenStore.isPushEventHandled(verifiedKey)) {
                        // The nested task is kind 2, whose result is a built Notification; that is
                        // why the result is cast to Notification.
                        val notification =
                            tokenStore.runIfIdentity(
                                owner,
                                PushNotificationTask(spec, this, owner),
                            ) as Notification
                        posted = postNotificationSafely(Base64Encoder.stableId(eventType, spec.eventId), notification)
                        if (posted) {
                            tokenStore.addToStringSetCapped(
                                "handled_push_events",
                                verifiedKey,
                            )
                        }
                    } else {
                        posted = false
                    }
                } else {
                    posted = false
                }
                // Returns true only when this call actually posted the notification; a disabled
                // setting or an already handled verified key both give false.
                return posted
            }
            else -> with(handler) {
                val eventType = spec.eventType
                // The default is true, so content stays hidden unless the preference has been set
                // to false.
                val hideContent = tokenStore.prefs.getBoolean("hide_notification_content", true)
                // Hidden content replaces the title and text of clip and file events with generic wording.
                val text =
                    if (!hideContent) {
                        NotificationText(spec.title, spec.body)
                    } else {
                        // Clip and file events both get generic wording, while other event types
                        // keep the spec's title and body even when content is hidden.
                        when (eventType) {
                            "contact_clipboard_offer", "incoming_clip" ->
                                NotificationText(publicTextFor(eventType), context.getString(R.string.notif_open_to_view))
                            "contact_file_offer", "incoming_file" ->
                                NotificationText(publicTextFor(eventType), context.getString(R.string.notif_open_to_view))
                            else -> NotificationText(spec.title, spec.body)
                        }
                    }
                val pendingIntent =
                    buildOpenPendingIntent(
                        spec.destination,
                        spec.eventId.hashCode(),
                    )
                val builder =
                    NotificationCompat
                        .Builder(
                            context,
                            spec.channelId,
                        ).setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(text.title)
                        .setContentText(text.text)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                // Lock-screen version shows only the generic event text.
                builder.setPublicVersion(
                    NotificationCompat
                        .Builder(
                            context,
                            spec.channelId,
                        ).setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setContentTitle(publicTextFor(eventType))
                        .setContentText(context.getString(R.string.notif_open_to_view))
                        .build(),
                )
                builder.addAction(
                    0,
                    context.getString(R.string.notif_action_open),
                    pendingIntent,
                )
                if (spec.canCopy && eventType == "incoming_clip") {
                    // requireNotNull throws IllegalArgumentException unless the event id parses to
                    // a positive long, so an id of "0" or "abc" makes building fail.
                    val clipId = requireNotNull(spec.eventId.toLongOrNull()?.takeIf { it > 0L })
                    val copyLabel = context.getString(R.string.notif_action_copy)
                    // The explicit activity intent carries the clip id twice: once in a data URI
                    // from buildActionUri, and once as a Long extra.
                    val copyIntent =
                        Intent().setClassName(context, "com.pritabex.app.service.NotificationCopyActivity")
                            .setData(buildActionUri("copy", clipId.toString(), owner))
                            .putExtra("event_id", clipId)
                    // The request code hashes "copy:", the owner id and the clip id, which keeps
                    // it apart from the open action's code.
                    builder.addAction(
                        0,
                        copyLabel,
                        createActivityPendingIntent(
                            putOwnerExtras(copyIntent, owner),
                            "copy:${owner.id}:$clipId".hashCode(),
                        ),
                    )
                }
                // The save action is added only for incoming files that allow saving, and it
                // passes the action string, the raw event id and the owner.
                if (spec.canSave && eventType == "incoming_file") {
                    builder.addAction(
                        0,
                        context.getString(R.string.notif_action_save),
                        createActionPendingIntent("com.pritabex.app.action.SAVE_FILE", spec.eventId, owner),
                    )
                }
                // The notification is built but not posted; kind 1 posts the result.
                builder.build()
            }
        }
    }
}
