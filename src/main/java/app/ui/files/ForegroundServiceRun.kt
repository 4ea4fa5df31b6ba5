package app.ui.files

/** Runs [task] between [start] (taking the foreground lease) and [stop] (releasing it), stop also on failure. */
internal suspend fun <T> runInForegroundService(start: () -> Unit, stop: () -> Unit, task: suspend () -> T): T {
    start()
    try {
        return task()
    } finally {
        stop()
    }
}
