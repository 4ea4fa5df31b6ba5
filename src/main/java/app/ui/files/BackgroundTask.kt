package app.ui.files

/** A download or a cancel of a received file, queued by FileClickHandler on the view model's taskQueue. */
sealed class BackgroundTask {
    /** Downloads received file [requestId] for the session these values name. */
    class Download(
        val requestId: String,
        val userId: String?,
        val accessToken: String?,
        val sessionFingerprint: String?,
    ) : BackgroundTask()

    /** Stops the download of [requestId]; [action] is the request slot claimed for the cancel. */
    class Cancel(val requestId: String, val action: ActionScope) : BackgroundTask()
}
