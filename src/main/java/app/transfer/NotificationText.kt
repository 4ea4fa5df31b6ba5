package app.transfer

/** The title and text a notification shows. */
data class NotificationText(val title: String, val text: String)
