/*
 * Describes one push notification: event type and id, title and body, copy and save actions off by
 * default, destination, and channel.
 */
package app.transfer

data class PushNotificationSpec(
    val eventType: String,
    val eventId: String,
    val title: String,
    val body: String,
    val canCopy: Boolean = false,
    val canSave: Boolean = false,
    val destination: String,
    val channelId: String,
)
