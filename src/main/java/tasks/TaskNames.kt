package tasks

/** A notification's destination, under the name the first commit's merged lambdas use for it. */
typealias NotificationRoute = app.transfer.MobileNotificationRoute

/** The periodic sync work's state, as the settings row reads it. */
typealias SyncStatus = app.transfer.BackgroundDeliveryState

/** WorkManager, under the name the first commit's merged lambdas use for it. */
typealias WorkQueue = androidx.work.WorkManager
