/*
 * Value record of a notification's event type, event id and destination.
 */
package app.transfer

data class MobileNotificationRoute(
    val eventType: String,
    val eventId: String,
    val destination: String,
)
